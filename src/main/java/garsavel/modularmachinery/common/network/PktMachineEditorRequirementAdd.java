/*
 * Carries one requirement edit from the machine editor client to the server and writes it into a
 * recipe JSON file under the recipe directory. encode and decode move the nine record fields in
 * one fixed order, while handle only answers the sender and changes nothing. The work is in save:
 * apply builds the requirement JSON from the type key and hands it over. save then either starts a
 * new recipe file or loads the existing one, checks that the file still matches the loaded recipe,
 * merges the requirement, swaps the file in through a temp file and triggers a reload.
 */
package garsavel.modularmachinery.common.network;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * newMachine selects the mode: blank means add to the existing recipe recipeId, and non-blank
 * means create recipe recipeId for that machine, with ticks as recipeTime and displayName as an
 * optional name.
 */
public record PktMachineEditorRequirementAdd(String recipeId, String type, String resourceId, boolean output, int amount,
                                             float chance, String newMachine, int ticks, String displayName) {
    public static void send(PktMachineEditorRequirementAdd pkt) {
        ModularmachineryNetwork.CHANNEL.sendToServer(pkt);
    }

    /**
     * The order and the numeric arguments here must match decode exactly, because decode reads the
     * fields back by position.
     */
    public static void encode(PktMachineEditorRequirementAdd pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.recipeId, 256);
        buf.m_130072_(pkt.type, 16);
        buf.m_130072_(pkt.resourceId, 256);
        buf.writeBoolean(pkt.output);
        buf.m_130130_(pkt.amount);
        buf.writeFloat(pkt.chance);
        buf.m_130072_(pkt.newMachine, 256);
        buf.m_130130_(pkt.ticks);
        buf.m_130072_(pkt.displayName, 200);
    }

    public static PktMachineEditorRequirementAdd decode(FriendlyByteBuf buf) {
        return new PktMachineEditorRequirementAdd(buf.m_130136_(256), buf.m_130136_(16), buf.m_130136_(256), buf.readBoolean(), buf.m_130242_(), buf.readFloat(), buf.m_130136_(256), buf.m_130242_(), buf.m_130136_(200));
    }

    /**
     * Nothing is applied here: the queued task only sends the sender a fixed status message, and
     * the packet is marked handled before that task runs.
     */
    public static void handle(PktMachineEditorRequirementAdd msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            if (context.getSender() != null)
                context.getSender().m_5661_(Component.m_237113_("请使用新版编辑器重新提交修改"), true);
        });
        context.setPacketHandled(true);
    }

    /**
     * Builds the requirement from the type key, resource, direction, amount and chance, then
     * appends it with replaceIndex -1. An IllegalArgumentException from the type lookup or
     * creation becomes the returned text, with no message to the player.
     */
    static String apply(ServerPlayer player, PktMachineEditorRequirementAdd msg) {
        try {
            return save(player, msg, BasicRequirementType.fromKey(msg.type).create(msg.resourceId, msg.output, msg.amount, msg.chance), -1);
        } catch (IllegalArgumentException ex) {
            return ex.getMessage();
        }
    }

    /**
     * replaceIndex -1 appends, a value of 0 or more replaces that entry, and anything else ends in
     * the error branch. Returns null after a successful write and reload, otherwise the error
     * text; thrown failures are also shown to the player.
     */
    static String save(ServerPlayer player, PktMachineEditorRequirementAdd msg, JsonObject created, int replaceIndex) {
        if (!player.m_20310_(2) || !(player.f_36096_ instanceof MenuMachineEditor))
            return "编辑数据无效、来源只读或文件不存在，未保存修改";
        try {
            var recipeLoader = MachineReloadListener.getRecipeLoader();
            Path base = ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile().toPath();
            boolean create = !msg.newMachine.isBlank(); Path path;
            JsonObject json;
            // A new recipe can receive its first requirement only by appending.
            if (replaceIndex != -1 && create) throw new IllegalArgumentException("新配方只能添加首个需求");
            if (create) {
                // The ID must start with a letter or digit and may add up to 120 more letters,
                // digits, '_', '.' or '-'. So "ore_proc.v2" passes, while ".hidden" or "a/b"
                // fails. The ID must also be unused, the machine must exist, and ticks must lie in
                // 1..2,000,000,000.
                if (!msg.recipeId.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,120}") || recipeLoader.getRecipe(msg.recipeId) != null ||
                    MachineReloadListener.getLoader().findByName(msg.newMachine) == null || msg.ticks < 1 ||
                    msg.ticks > 2_000_000_000 || msg.displayName.length() > 200)
                    throw new IllegalArgumentException("新配方信息无效或 ID 已存在");
                // Canonicalising and then requiring the path to stay under base rejects IDs that
                // would resolve outside the recipe directory.
                path = base.resolve(msg.recipeId + ".json").toFile().getCanonicalFile().toPath();
                if (!path.startsWith(base) || Files.exists(path)) throw new IllegalArgumentException("配方文件已存在");
                json = new JsonObject(); json.addProperty("machine", msg.newMachine); json.addProperty("registryName", msg.recipeId);
                json.addProperty("recipeTime", msg.ticks); if (!msg.displayName.isBlank()) json.addProperty("displayName", MachineNameFormatting.display(msg.displayName));
                json.add("requirements", new JsonArray());
            } else {
                if (!recipeLoader.isSourceEditable(msg.recipeId)) throw new IllegalArgumentException("该配方只读，请修改其源文件");
                // The file is read fresh from disk rather than taken from the loaded copy, so the
                // checks below can compare the two.
                path = new File(recipeLoader.getSourcePath(msg.recipeId)).getCanonicalFile().toPath();
                if (!path.startsWith(base) || !Files.isRegularFile(path))
                    return "编辑数据无效、来源只读或文件不存在，未保存修改";
                try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) { json = JsonParser.parseReader(reader).getAsJsonObject(); }
            }
            if (!json.has("requirements") || !json.get("requirements").isJsonArray()) throw new IllegalArgumentException("配方需求列表无效");
            var requirements = json.getAsJsonArray("requirements");
            // For a catalyst, the whole disk file must equal the JSON the loader last read, so
            // changes made to the file since loading are not overwritten.
            if (!create && CatalystEditor.isCatalyst(created) && !json.equals(recipeLoader.getRecipeSource(msg.recipeId)))
                throw new IllegalArgumentException("催化剂源文件已发生变化，请重新加载并打开编辑器");
            // For a new recipe the options come from the target machine; otherwise they come from
            // the existing recipe and both loaders.
            var smartOptions = create ? SmartInterfaceEditor.options(MachineReloadListener.getLoader().findByName(msg.newMachine))
                                      : SmartInterfaceEditor.options(msg.recipeId, MachineReloadListener.getLoader(), recipeLoader);
            // Smart-interface and fluid-rate edits require the file on disk to still match the loaded recipe
            if ((SmartInterfaceEditor.isSmart(created) || FluidTickEditor.isRate(created)) && !create) {
                MachineRecipe recipe = recipeLoader.getRecipe(msg.recipeId);
                // One source file may define several loaded recipes. Each loaded recipe sharing
                // this recipe's source path adds its machine, and that set must equal the file's
                // "machine" field, given as a string or an array. TreeSet makes the test ignore
                // order and duplicates, so ["b","a","a"] on disk matches loaded machines a and b.
                TreeSet<String> loadedMachines = new TreeSet<>(), diskMachines = new TreeSet<>();
                for (String candidate : recipeLoader.getRecipeNames())
                    if (recipeLoader.getSourcePath(msg.recipeId).equals(recipeLoader.getSourcePath(candidate)))
                        loadedMachines.add(recipeLoader.getRecipe(candidate).machine());
                var machine = json.get("machine");
                if (machine != null && machine.isJsonArray()) machine.getAsJsonArray().forEach(value -> diskMachines.add(value.getAsString()));
                else if (machine != null && machine.isJsonPrimitive()) diskMachines.add(machine.getAsString());
                if (!loadedMachines.equals(diskMachines))
                    throw new IllegalArgumentException("源配方所属机器已变化，请重新加载并打开编辑器");
                if (!json.equals(recipeLoader.getRecipeSource(msg.recipeId)))
                    throw new IllegalArgumentException("配方源文件已发生变化，请重新加载并打开编辑器");
                // Each requirement in the file must then equal, position by position, the source
                // the loader recorded for the loaded requirement at the same index.
                if (recipe == null || recipe.requirements().size() != requirements.size()) throw new IllegalArgumentException("源需求与已加载配方不一致，请重新加载并打开编辑器");
                for (int i = 0; i < requirements.size(); i++)
                    if (!requirements.get(i).equals(recipeLoader.getRequirementSource(recipe.requirements().get(i)))) throw new IllegalArgumentException("源需求与已加载配方不一致，请重新加载并打开编辑器");
            }
            if (replaceIndex >= 0) {
                // The index comes from the client and may point past a list that has since shrunk.
                if (replaceIndex >= requirements.size()) throw new IllegalArgumentException("需求位置已失效，请重新打开编辑器");
                JsonObject old = requirements.get(replaceIndex).getAsJsonObject();
                // The first editor whose test matches the old or the new entry does the merge,
                // checked in the order fluid rate, smart interface, fuel, durability; anything
                // else goes through the ingredient-group merge.
                requirements.set(replaceIndex, FluidTickEditor.isRate(old) || FluidTickEditor.isRate(created) ? FluidTickEditor.merge(old, created) : SmartInterfaceEditor.isSmart(old) || SmartInterfaceEditor.isSmart(created) ? SmartInterfaceEditor.merge(old, created, smartOptions) :
                        FuelEditor.isFuel(old) || FuelEditor.isFuel(created) ? FuelEditor.merge(old, created) :
                                DurabilityEditor.isDurability(old) || DurabilityEditor.isDurability(created) ? DurabilityEditor.merge(old, created) : IngredientGroupEditor.merge(old, created));
            } else if (replaceIndex == -1 && requirements.size() < 512) {
                created = FluidTickEditor.isRate(created) ? FluidTickEditor.merge(null, created) : SmartInterfaceEditor.isSmart(created) ? SmartInterfaceEditor.merge(null, created, smartOptions) :
                        IngredientGroupEditor.isGroup(created) ? IngredientGroupEditor.merge(null, created) : DurabilityEditor.isDurability(created) ? DurabilityEditor.merge(null, created) :
                        FuelEditor.isFuel(created) ? FuelEditor.merge(null, created) : created;
                requirements.add(created);
            } else throw new IllegalArgumentException(replaceIndex == -1 ? "需求数量已达上限" : "需求位置无效");
            // The temp file lives in the recipe directory itself, so the move stays on one file
            // store. Create mode moves without REPLACE_EXISTING, so a file that appeared since the
            // check makes the move fail rather than be replaced. Edits try an atomic replace and
            // fall back to a plain replace.
            Path temp = Files.createTempFile(base, "requirement-", ".mmce.tmp");
            // The finally block deletes the temp file only when the move did not happen; after a
            // move it is already gone.
            try {
                Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
                if (create) Files.move(temp, path);
                else try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                    catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temp); }
            player.m_5661_(Component.m_237113_("已保存需求，正在重新加载"), true);
            // The reload runs only once the new file is in place, so the loader reads the saved
            // content.
            MachineReloadListener.reloadNow();
            return null;
        } catch (IllegalArgumentException ex) {
            // Validation failures carry a message for the player, which is shown and returned
            // unchanged.
            player.m_5661_(Component.m_237113_(ex.getMessage()), true);
            return ex.getMessage();
        }
        catch (Exception ex) {
            // Any other failure, such as I/O or malformed JSON, is logged with the recipe ID and
            // reported with a prefix.
            Modularmachinery.LOG.error("[MMCE] editor could not add requirement to {}", msg.recipeId, ex);
            player.m_5661_(Component.m_237113_("添加失败：" + ex.getMessage()), true);
            return "保存失败：" + ex.getMessage();
        }
    }
}
