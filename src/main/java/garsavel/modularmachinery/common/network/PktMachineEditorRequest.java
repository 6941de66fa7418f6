package garsavel.modularmachinery.common.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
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
import java.util.function.UnaryOperator;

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
            rawRequirement(PktMachineEditorDurability.class, PktMachineEditorDurability::new, DurabilityEditor::validate, "耐久需求"),
            rawRequirement(PktMachineEditorFuel.class, PktMachineEditorFuel::new, FuelEditor::validate, "燃料需求"),
            rawRequirement(PktMachineEditorFluidTick.class, PktMachineEditorFluidTick::new, FluidTickEditor::validate, "持续流体需求"),
            rawRequirement(PktMachineEditorIngredientGroup.class, PktMachineEditorIngredientGroup::new,
                    IngredientGroupEditor::validate, "候选组需求"));

    /**
     * The edits that carry one requirement as raw JSON (durability, fuel, fluid per tick, ingredient
     * group): they share one wire form and one save, each with its own validator and message label.
     */
    interface RawRequirement {
        String recipeId();

        int index();

        String requirementJson();

        String newMachine();

        int ticks();

        String displayName();
    }

    private interface RawRequirementFactory<T> {
        T create(String recipeId, int index, String requirementJson, String newMachine, int ticks, String displayName);
    }

    private static <T extends RawRequirement> Mutation<T> rawRequirement(Class<T> type, RawRequirementFactory<T> factory,
                                                                       UnaryOperator<JsonObject> validate, String label) {
        return new Mutation<>(type, PktMachineEditorRequest::writeRawRequirement,
                buf -> factory.create(buf.m_130136_(256), buf.m_130242_(), buf.m_130136_(32767), buf.m_130136_(256),
                        buf.m_130242_(), buf.m_130136_(200)),
                (player, packet) -> saveRawRequirement(player, packet, validate, label), m -> recipe(m.recipeId()));
    }

    private static void writeRawRequirement(RawRequirement packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId(), 256);
        buffer.m_130130_(packet.index());
        buffer.m_130072_(packet.requirementJson(), 32767);
        buffer.m_130072_(packet.newMachine(), 256);
        buffer.m_130130_(packet.ticks());
        buffer.m_130072_(packet.displayName(), 200);
    }

    /** Returns null on success, otherwise the message for the client. */
    private static String saveRawRequirement(ServerPlayer player, RawRequirement packet, UnaryOperator<JsonObject> validate,
                                             String label) {
        try {
            // Index -1 appends (or creates the recipe when newMachine is set); 0 through 511
            // replaces that entry.
            if (packet.index() < -1 || packet.index() >= 512 || packet.requirementJson().length() > 32767) {
                return label + "数据无效";
            }
            // Malformed JSON or a non-object root throws a RuntimeException, reported below.
            JsonObject clean = validate.apply(JsonParser.parseString(packet.requirementJson()).getAsJsonObject());
            return PktMachineEditorRequirementAdd.save(player,
                    new PktMachineEditorRequirementAdd(packet.recipeId(), "", "", false, 1, 1f,
                            packet.newMachine(), packet.ticks(), packet.displayName()),
                    clean, packet.index());
        } catch (RuntimeException invalid) {
            return label + "无效：" + invalid.getMessage();
        }
    }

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
