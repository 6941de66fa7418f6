package garsavel.modularmachinery.common.network;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Envelope of every editor edit: the editor window it came from, a request id that is also the
 * transfer id of the snapshot sent back, the revision of the document the edit was made against,
 * and the mutation itself. The server applies it only for the open window, the current revision
 * and an operator, and only once.
 */
public record PktMachineEditorRequest(int containerId, UUID requestId, String revision, Object mutation) {

    /** Answer to a request; the snapshot is the reloaded document, present only on success. */
    public record Reply(PktMachineEditorResult result, @Nullable String snapshot) {
    }

    /**
     * One mutation type: its wire codec, its server-side apply (null on success, else a message)
     * and how to tell that the reload really holds its result.
     */
    private record Mutation<T>(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
                               BiFunction<ServerPlayer, T, String> apply, Predicate<T> loaded) {
    }

    /** The list index is the type tag on the wire, so entries are only ever appended. */
    private static final List<Mutation<?>> MUTATIONS = List.of(
            new Mutation<>(ModularmachineryNetwork.PktMachineEditorEdit.class, ModularmachineryNetwork.PktMachineEditorEdit::encode,
                    ModularmachineryNetwork.PktMachineEditorEdit::decode, ModularmachineryNetwork.PktMachineEditorEdit::apply,
                    m -> recipe(m.recipeName)),
            new Mutation<>(ModularmachineryNetwork.PktMachineEditorMachineEdit.class, ModularmachineryNetwork.PktMachineEditorMachineEdit::encode,
                    ModularmachineryNetwork.PktMachineEditorMachineEdit::decode, ModularmachineryNetwork.PktMachineEditorMachineEdit::apply,
                    m -> machines().findByName(m.machineName) != null),
            new Mutation<>(ModularmachineryNetwork.PktMachineEditorAction.class, ModularmachineryNetwork.PktMachineEditorAction::encode,
                    ModularmachineryNetwork.PktMachineEditorAction::decode, ModularmachineryNetwork.PktMachineEditorAction::apply,
                    PktMachineEditorRequest::actionLoaded),
            new Mutation<>(PktMachineEditorRequirementAdd.class, PktMachineEditorRequirementAdd::encode,
                    PktMachineEditorRequirementAdd::decode, PktMachineEditorRequirementAdd::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorRequirementBatch.class, PktMachineEditorRequirementBatch::encode,
                    PktMachineEditorRequirementBatch::decode, PktMachineEditorRequirementBatch::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorRequirementTrigger.class, PktMachineEditorRequirementTrigger::encode,
                    PktMachineEditorRequirementTrigger::decode, PktMachineEditorRequirementTrigger::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorSelector.class, PktMachineEditorSelector::encode,
                    PktMachineEditorSelector::decode, PktMachineEditorSelector::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorSmartInterface.class, PktMachineEditorSmartInterface::encode,
                    PktMachineEditorSmartInterface::decode, PktMachineEditorSmartInterface::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorRecipeEdit.class, PktMachineEditorRecipeEdit::encode,
                    PktMachineEditorRecipeEdit::decode, PktMachineEditorRecipeEdit::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorRecipeOptions.class, PktMachineEditorRecipeOptions::encode,
                    PktMachineEditorRecipeOptions::decode, PktMachineEditorRecipeOptions::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorControllerSettings.class, PktMachineEditorControllerSettings::encode,
                    PktMachineEditorControllerSettings::decode, PktMachineEditorControllerSettings::apply,
                    m -> machines().findByName(m.machineId()) != null),
            new Mutation<>(PktMachineEditorDurability.class, PktMachineEditorDurability::encode,
                    PktMachineEditorDurability::decode, PktMachineEditorDurability::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorFuel.class, PktMachineEditorFuel::encode,
                    PktMachineEditorFuel::decode, PktMachineEditorFuel::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorFluidTick.class, PktMachineEditorFluidTick::encode,
                    PktMachineEditorFluidTick::decode, PktMachineEditorFluidTick::apply, m -> recipe(m.recipeId())),
            new Mutation<>(PktMachineEditorIngredientGroup.class, PktMachineEditorIngredientGroup::encode,
                    PktMachineEditorIngredientGroup::decode, PktMachineEditorIngredientGroup::apply, m -> recipe(m.recipeId())));

    /** Request ids already processed; a repeated delivery is refused instead of applied twice. */
    private static final Set<UUID> PROCESSED = new HashSet<>();

    public static void encode(PktMachineEditorRequest msg, FriendlyByteBuf buf) {
        Mutation<?> mutation = MUTATIONS.stream().filter(m -> m.type() == msg.mutation.getClass()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown editor mutation " + msg.mutation.getClass()));
        buf.m_130130_(msg.containerId);
        buf.m_130077_(msg.requestId);
        buf.m_130072_(msg.revision, 64);
        buf.m_130130_(MUTATIONS.indexOf(mutation));
        write(mutation, msg.mutation, buf);
    }

    private static <T> void write(Mutation<T> mutation, Object value, FriendlyByteBuf buf) {
        mutation.encoder().accept(mutation.type().cast(value), buf);
    }

    public static PktMachineEditorRequest decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        UUID requestId = buf.m_130259_();
        String revision = buf.m_130136_(64);
        int tag = buf.m_130242_();
        if (tag < 0 || tag >= MUTATIONS.size()) throw new IllegalArgumentException("Unknown editor mutation tag " + tag);
        return new PktMachineEditorRequest(containerId, requestId, revision, MUTATIONS.get(tag).decoder().apply(buf));
    }

    /**
     * Runs on the server thread; the result goes back to the sender and, on success, the reloaded
     * document follows in chunks under the request id.
     */
    public static void handle(PktMachineEditorRequest msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Reply reply = process(player, msg);
            PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
            if (reply.snapshot() != null) {
                byte[] bytes = reply.snapshot().getBytes(StandardCharsets.UTF_8);
                int chunk = ModularmachineryNetwork.PktMachineEditorSnapshot.CHUNK_BYTES;
                for (int offset = 0; offset < bytes.length; offset += chunk) {
                    ModularmachineryNetwork.CHANNEL.send(target, new ModularmachineryNetwork.PktMachineEditorSnapshot(msg.containerId,
                            msg.requestId, bytes.length, offset, Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + chunk))));
                }
            }
            ModularmachineryNetwork.CHANNEL.send(target, reply.result());
        });
        context.setPacketHandled(true);
    }

    /**
     * Checks the window, permission, duplicate and revision, applies the mutation, and confirms it
     * only once the reload holds the result; the open menu then already has the new document.
     */
    public static Reply process(ServerPlayer player, PktMachineEditorRequest msg) {
        if (!(player.f_36096_ instanceof MenuMachineEditor menu) || menu.f_38840_ != msg.containerId)
            return failure(msg, "编辑器窗口已关闭或不匹配，未保存修改");
        if (!player.m_20310_(2)) return failure(msg, "需要管理员权限才能编辑机器和配方");
        synchronized (PROCESSED) {
            if (!PROCESSED.add(msg.requestId)) return failure(msg, "重复的编辑请求已忽略");
        }
        if (msg.revision == null || !msg.revision.equals(EditorSaveState.revision(menu.snapshot())))
            return failure(msg, "编辑器内容已过期，请重新打开编辑器后再修改");
        Mutation<?> mutation = msg.mutation == null ? null
                : MUTATIONS.stream().filter(m -> m.type() == msg.mutation.getClass()).findFirst().orElse(null);
        if (mutation == null) return failure(msg, "不支持的编辑请求");
        String error;
        try {
            error = apply(mutation, player, msg.mutation);
            if (error == null && !loaded(mutation, msg.mutation))
                error = "文件已写入，但重新加载后未能载入修改结果，请检查源文件";
        } catch (RuntimeException ex) {
            Modularmachinery.LOG.error("[MMCE] editor request {} failed", msg.requestId, ex);
            error = "保存失败：" + ex.getMessage();
        }
        if (error != null) return failure(msg, error.isBlank() ? "保存失败" : error);
        String snapshot = snapshot();
        menu.setSnapshot(snapshot);
        return new Reply(new PktMachineEditorResult(msg.containerId, msg.requestId, true, "已保存并重新加载"), snapshot);
    }

    private static <T> String apply(Mutation<T> mutation, ServerPlayer player, Object value) {
        return mutation.apply().apply(player, mutation.type().cast(value));
    }

    private static <T> boolean loaded(Mutation<T> mutation, Object value) {
        return mutation.loaded().test(mutation.type().cast(value));
    }

    /** The message is cut to the 400 characters the result packet carries. */
    private static Reply failure(PktMachineEditorRequest msg, String message) {
        return new Reply(new PktMachineEditorResult(msg.containerId, msg.requestId, false,
                message.length() > 400 ? message.substring(0, 400) : message), null);
    }

    /** The authoritative editor document built from the server's loaded definitions. */
    public static String snapshot() {
        return MachineEditorSnapshot.create(MachineReloadListener.getLoader(), MachineReloadListener.getRecipeLoader());
    }

    private static MachineLoader machines() {
        return MachineReloadListener.getLoader();
    }

    private static boolean recipe(String recipeId) {
        return MachineReloadListener.getRecipeLoader().getRecipe(recipeId) != null;
    }

    /** A deletion is loaded once its target is gone; every other action leaves its recipe loaded. */
    private static boolean actionLoaded(ModularmachineryNetwork.PktMachineEditorAction action) {
        return switch (action.action) {
            case ModularmachineryNetwork.PktMachineEditorAction.DELETE_MACHINE -> machines().findByName(action.machineName) == null;
            case ModularmachineryNetwork.PktMachineEditorAction.DELETE_RECIPE -> !recipe(action.recipeName);
            case ModularmachineryNetwork.PktMachineEditorAction.CREATE_RECIPE -> recipe(action.value.replaceAll("[^A-Za-z0-9_.-]", "_"));
            default -> recipe(action.recipeName);
        };
    }
}
