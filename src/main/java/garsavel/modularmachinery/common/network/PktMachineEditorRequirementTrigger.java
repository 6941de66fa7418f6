/*
 * Server side of the trigger setting on one existing requirement: it rewrites that entry in the
 * recipe source file with a tick and repeat value, then reloads. apply accepts the change only
 * when several conditions hold. The player must pass the check with MenuMachineEditor open, and
 * the recipe must be loaded and editable. RequirementTriggerEditor must support the indexed loaded
 * requirement, and the disk file must still equal the loader's copy. It returns null on success
 * and a message otherwise.
 */
package garsavel.modularmachinery.common.network;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.RequirementTriggerEditor;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record PktMachineEditorRequirementTrigger(String recipeId, int index, int tick, int repeat) {
    /**
     * encode and decode must keep the same field order and arguments, since decoding is
     * positional.
     */
    public static void encode(PktMachineEditorRequirementTrigger packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId, 256);
        buffer.m_130130_(packet.index);
        buffer.m_130130_(packet.tick);
        buffer.m_130130_(packet.repeat);
    }

    public static PktMachineEditorRequirementTrigger decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorRequirementTrigger(buffer.m_130136_(256), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    static String apply(ServerPlayer player, PktMachineEditorRequirementTrigger packet) {
        try {
            var recipes = MachineReloadListener.getRecipeLoader();
            MachineRecipe active = recipes.getRecipe(packet.recipeId);
            // index must be below 512 and below the loaded requirement count; a recipe with 4
            // requirements accepts 0..3.
            if (!player.m_20310_(2) || !(player.f_36096_ instanceof MenuMachineEditor) || active == null ||
                    !recipes.isSourceEditable(packet.recipeId) || packet.index < 0 ||
                    packet.index >= 512 || packet.index >= active.requirements().size() ||
                    !RequirementTriggerEditor.supports(active.requirements().get(packet.index)))
                return "需求不存在、来源只读或不支持触发设置，未保存修改";
            Path root = ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile().toPath();
            // The canonical path must stay inside the canonical recipe directory and be a regular
            // file.
            Path path = new File(recipes.getSourcePath(packet.recipeId)).getCanonicalFile().toPath();
            if (!path.startsWith(root) || !Files.isRegularFile(path))
                return "配方源文件无效";
            JsonObject json;
            try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // The freshly read file must equal the loader's copy, and the counts must match, so
            // index refers to the same entry on disk and in memory.
            if (!json.equals(recipes.getRecipeSource(packet.recipeId)))
                return "配方源文件已发生变化，请重新加载并打开编辑器";
            var requirements = json.getAsJsonArray("requirements");
            if (requirements.size() != active.requirements().size())
                return "源需求位置已失效，请重新加载并打开编辑器";
            // The recipe time comes from the loaded recipe, not from the file, and is passed along
            // with the requested tick and repeat.
            requirements.set(packet.index, RequirementTriggerEditor.merge(
                    requirements.get(packet.index).getAsJsonObject(), packet.tick,
                    packet.repeat, active.recipeTime()));
            // The temp file lives in the recipe directory so the move stays on one store. An
            // atomic replace is tried first, with a plain replace as the fallback, and finally
            // removes the temp file if the move never happened.
            Path temp = Files.createTempFile(root, "requirement-trigger-", ".mmce.tmp");
            try {
                Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json),
                        StandardCharsets.UTF_8);
                try {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException alternateDrive) {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                Files.deleteIfExists(temp);
            }
            MachineReloadListener.reloadNow();
            return null;
        } catch (Exception ex) {
            return "需求触发设置保存失败：" + ex.getMessage();
        }
    }
}
