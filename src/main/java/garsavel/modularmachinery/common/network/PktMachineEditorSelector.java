/*
 * Rewrites one selector requirement of a recipe's JSON source file with a new tag, then reloads
 * machines so the loaded recipe matches the file. apply first checks the player, the index and the
 * requirement type. It then confines the file to the recipe directory and confirms the file's
 * requirement still equals what was loaded. Only after that is the merged requirement written
 * through a temporary file and moved over the original. Every failure is returned as a message
 * string, and null means the save succeeded.
 */
package garsavel.modularmachinery.common.network;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.SelectorBindingEditor;
import garsavel.modularmachinery.common.machine.MachineReloadListener;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record PktMachineEditorSelector(String recipeId, int index, String tag) {

    public static void encode(PktMachineEditorSelector packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId, 256);
        buffer.m_130130_(packet.index);
        buffer.m_130072_(packet.tag, 256);
    }

    public static PktMachineEditorSelector decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorSelector(buffer.m_130136_(256), buffer.m_130242_(), buffer.m_130136_(256));
    }

    static String apply(ServerPlayer player, PktMachineEditorSelector packet) {
        try {
            RecipeLoader recipes = MachineReloadListener.getRecipeLoader();
            MachineRecipe recipe = recipes.getRecipe(packet.recipeId);
            // The index must be 0 to 511, inside the loaded requirement list, and point at a
            // SelectorRequirement. The player check with argument 2, an unknown recipe and a
            // read-only source all fail here too, each with the same message and nothing written.
            if (!player.m_20310_(2) || recipe == null || !recipes.isSourceEditable(packet.recipeId) ||
                    packet.index < 0 || packet.index >= 512 || packet.index >= recipe.requirements().size() ||
                    !(recipe.requirements().get(packet.index) instanceof SelectorRequirement)) {
                return "需求不存在、来源只读或不支持接口分组，未保存修改";
            }

            // Both paths are made canonical before startsWith, so a source path that escapes the
            // recipe directory through ".." or a link is rejected.
            Path root = ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile().toPath();
            Path path = new File(recipes.getSourcePath(packet.recipeId)).getCanonicalFile().toPath();
            if (!path.startsWith(root) || !Files.isRegularFile(path)) {
                return "配方源文件无效";
            }

            JsonObject source;
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                source = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonArray requirements = source.getAsJsonArray("requirements");
            JsonObject loadedSource = recipes.getRequirementSource((Requirement) recipe.requirements().get(packet.index));
            // Requirements are matched by index, so the array length and the element at that index
            // must both equal the loaded source. If the file changed since loading, writing by
            // index could overwrite the wrong requirement.
            if (requirements.size() != recipe.requirements().size() || loadedSource == null ||
                    !loadedSource.equals(requirements.get(packet.index))) {
                return "源需求与已加载配方不一致，请重新加载并打开编辑器";
            }

            // Only the one array element is replaced; the rest of the parsed file is written back
            // as it was read.
            requirements.set(packet.index, SelectorBindingEditor.merge(loadedSource, packet.tag,
                    SelectorBindingEditor.options(packet.recipeId, MachineReloadListener.getLoader(), recipes)));

            // The temporary file is created inside the recipe directory so the move can usually be
            // atomic. The fallback still replaces the file, only without that guarantee.
            Path temp = Files.createTempFile(root, "selector-", ".mmce.tmp");
            try {
                Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(source));
                try {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temp file is gone and this does nothing; after a
                // failed write or move it removes the leftover.
                Files.deleteIfExists(temp);
            }
            // The reload runs only after the file is in place, so the reloaded recipe reflects the
            // new tag.
            MachineReloadListener.reloadNow();
            return null;
        } catch (Exception invalid) {
            return "接口分组保存失败：" + invalid.getMessage();
        }
    }
}
