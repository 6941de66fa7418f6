/*
 * Carries a recipe's name, duration and option set from the editor, and on the server rewrites the
 * recipe's JSON source with them. apply reuses PktMachineEditorRecipeEdit's source lookup, reader
 * and temp-file writer. It refuses the save when the file on disk no longer matches the source the
 * recipe loader holds, then merges the values through RecipeOptionsEditor and reloads.
 */
package garsavel.modularmachinery.common.network;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.editor.RecipeTooltipEditor;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Editor request to set a recipe's name, duration and options (priority, per-tick failure policy,
 * threads, batching, JEI visibility and tooltip lines) in one save.
 */
public record PktMachineEditorRecipeOptions(String recipeId, String displayName, int ticks, int priority,
                                            boolean cancel, String threadName, int maxThreads,
                                            boolean parallelized, boolean loadJEI, List<String> tooltips) {

    /**
     * Field order here is the wire format: decode reads the same fields in the same order, so a
     * change to one side must be made to the other.
     */
    public static void encode(PktMachineEditorRecipeOptions packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId, 256);
        buffer.m_130072_(packet.displayName, 200);
        buffer.m_130130_(packet.ticks);
        buffer.writeInt(packet.priority);
        buffer.writeBoolean(packet.cancel);
        buffer.m_130072_(packet.threadName, 256);
        buffer.writeInt(packet.maxThreads);
        buffer.writeBoolean(packet.parallelized);
        buffer.writeBoolean(packet.loadJEI);
        // The tooltip list goes out as its count followed by each line in order.
        buffer.m_130130_(packet.tooltips.size());
        packet.tooltips.forEach(line -> buffer.m_130072_(line, RecipeTooltipEditor.MAX_LINE_LENGTH));
    }

    /** The tooltip count is checked before any list is allocated. */
    public static PktMachineEditorRecipeOptions decode(FriendlyByteBuf buffer) {
        String recipeId = buffer.m_130136_(256), displayName = buffer.m_130136_(200);
        int ticks = buffer.m_130242_(), priority = buffer.readInt();
        boolean cancel = buffer.readBoolean();
        String threadName = buffer.m_130136_(256);
        int maxThreads = buffer.readInt();
        boolean parallelized = buffer.readBoolean(), loadJEI = buffer.readBoolean();
        int count = buffer.m_130242_();
        // A count outside 0 to MAX_LINES throws, and because this decoder runs inside
        // PktMachineEditorRequest.decode, the whole request is rejected.
        if (count < 0 || count > RecipeTooltipEditor.MAX_LINES) throw new IllegalArgumentException("Invalid recipe tooltip count");
        List<String> tooltips = new ArrayList<>(count);
        for (int i = 0; i < count; i++) tooltips.add(buffer.m_130136_(RecipeTooltipEditor.MAX_LINE_LENGTH));
        return new PktMachineEditorRecipeOptions(recipeId, displayName, ticks, priority, cancel, threadName, maxThreads,
                parallelized, loadJEI, tooltips);
    }

    /**
     * Returns null on success, otherwise the message for the client. The file must still equal the
     * loaded source; the merge validates every value. A source shared by several machines is one
     * file, so all its variants change together.
     */
    static String apply(ServerPlayer player, PktMachineEditorRecipeOptions packet) {
        // This is the same gate as the other editor saves: the level-2 check and an open
        // MenuMachineEditor.
        if (!player.m_20310_(2) || !(player.f_36096_ instanceof MenuMachineEditor))
            return "编辑数据无效、来源只读或文件不存在，未保存修改";
        try {
            JsonObject loaded = MachineReloadListener.getRecipeLoader().getRecipeSource(packet.recipeId);
            Path path = PktMachineEditorRecipeEdit.source(packet.recipeId);
            // Null from either one means the recipe is unknown, read-only, outside the recipe
            // directory or missing on disk.
            if (loaded == null || path == null) return "编辑数据无效、来源只读或文件不存在，未保存修改";
            JsonObject json = PktMachineEditorRecipeEdit.read(path);
            // The JSON trees are compared rather than the text, so reformatting alone is no
            // change, but any edit to the file since the last reload refuses the save instead of
            // overwriting it.
            if (!json.equals(loaded)) return "配方源文件已发生变化，请重新加载并打开编辑器";
            PktMachineEditorRecipeEdit.write(path, RecipeOptionsEditor.merge(json, packet.displayName, packet.ticks,
                    new RecipeOptionsEditor.Options(packet.priority, packet.cancel, packet.threadName, packet.maxThreads,
                            packet.parallelized, packet.loadJEI, packet.tooltips)));
            player.m_5661_(Component.m_237113_("已保存配方选项，正在重新加载"), true);
            MachineReloadListener.reloadNow();
            return null;
        } catch (RuntimeException invalid) {
            return "配方选项无效：" + invalid.getMessage();
        } catch (Exception ex) {
            Modularmachinery.LOG.error("[MMCE] editor could not save recipe options {}", packet.recipeId, ex);
            return "保存失败：" + ex.getMessage();
        }
    }
}
