/*
 * Server side of a batch setting on one existing requirement: it rewrites that entry of the recipe
 * source file through RequirementBatchEditor.merge with the chosen policy, then reloads. apply
 * refuses unless the player passes the check and has MenuMachineEditor open, and the recipe is
 * loaded and editable. The indexed loaded requirement must also be supported, and the disk file
 * must still equal the loader's copy. It returns null on success, otherwise a message, and sends
 * nothing to the player itself.
 */
package garsavel.modularmachinery.common.network;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.RequirementBatchEditor;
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

public record PktMachineEditorRequirementBatch(String recipeId, int index, int policy) {
    /**
     * encode and decode must keep the same field order and arguments, since decoding is
     * positional.
     */
    public static void encode(PktMachineEditorRequirementBatch packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId, 256);
        buffer.m_130130_(packet.index);
        buffer.m_130130_(packet.policy);
    }

    public static PktMachineEditorRequirementBatch decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorRequirementBatch(buffer.m_130136_(256), buffer.m_130242_(), buffer.m_130242_());
    }

    static String apply(ServerPlayer player, PktMachineEditorRequirementBatch packet) {
        try {
            var recipes = MachineReloadListener.getRecipeLoader();
            MachineRecipe active = recipes.getRecipe(packet.recipeId);
            // index must be below 512 and below the loaded requirement count; a recipe with 3
            // requirements accepts only 0, 1 or 2.
            if (!player.m_20310_(2) || !(player.f_36096_ instanceof MenuMachineEditor) || active == null ||
                    !recipes.isSourceEditable(packet.recipeId) || packet.index < 0 ||
                    packet.index >= 512 || packet.index >= active.requirements().size() ||
                    !RequirementBatchEditor.supports(active.requirements().get(packet.index)))
                return "需求不存在、来源只读或不支持批量设置，未保存修改";

            Path root = ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile().toPath();
            // The canonical path must stay inside the canonical recipe directory.
            Path path = new File(recipes.getSourcePath(packet.recipeId)).getCanonicalFile().toPath();
            if (!path.startsWith(root) || !Files.isRegularFile(path))
                return "配方源文件无效";
            JsonObject json;
            try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // Comparing the freshly read file with the loader's copy rejects a file changed after
            // loading. The count check then makes index name the same entry on disk and in memory.
            if (!json.equals(recipes.getRecipeSource(packet.recipeId)))
                return "配方源文件已发生变化，请重新加载并打开编辑器";
            var requirements = json.getAsJsonArray("requirements");
            if (requirements.size() != active.requirements().size())
                return "源需求位置已失效，请重新加载并打开编辑器";
            requirements.set(packet.index, RequirementBatchEditor.merge(
                    requirements.get(packet.index).getAsJsonObject(), packet.policy));
            // The temp file is created in the recipe directory so the move stays on one store. An
            // atomic replace is tried first, with a plain replace as the fallback.
            Path temp = Files.createTempFile(root, "requirement-batch-", ".mmce.tmp");
            try {
                Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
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
            return "需求批量设置保存失败：" + ex.getMessage();
        }
    }
}
