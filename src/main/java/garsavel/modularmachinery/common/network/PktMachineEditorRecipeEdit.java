package garsavel.modularmachinery.common.network;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Editor request to set a recipe's display name and duration. Every other field of the source
 * file is kept; a blank name removes the display name.
 */
public record PktMachineEditorRecipeEdit(String recipeId, String displayName, int ticks) {

    public static void encode(PktMachineEditorRecipeEdit packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId, 256);
        buffer.m_130072_(packet.displayName, 200);
        buffer.m_130130_(packet.ticks);
    }

    public static PktMachineEditorRecipeEdit decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorRecipeEdit(buffer.m_130136_(256), buffer.m_130136_(200), buffer.m_130242_());
    }

    /** A direct packet is not applied; edits go through PktMachineEditorRequest. */
    public static void handle(PktMachineEditorRecipeEdit packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            if (context.getSender() != null)
                context.getSender().m_5661_(Component.m_237113_("请使用新版编辑器重新提交修改"), true);
        });
        context.setPacketHandled(true);
    }

    /** Returns null on success, otherwise the message for the client. */
    static String apply(ServerPlayer player, PktMachineEditorRecipeEdit packet) {
        if (!player.m_20310_(2) || !(player.f_36096_ instanceof MenuMachineEditor) || packet.ticks < 1
                || packet.ticks > 2_000_000_000 || packet.displayName.length() > 200)
            return "编辑数据无效、来源只读或文件不存在，未保存修改";
        try {
            // A missing source is refused, never recreated from the displayed document.
            Path path = source(packet.recipeId);
            if (path == null) return "编辑数据无效、来源只读或文件不存在，未保存修改";
            JsonObject json = read(path);
            if (packet.displayName.isBlank()) json.remove("displayName");
            else json.addProperty("displayName", MachineNameFormatting.display(packet.displayName));
            json.addProperty("recipeTime", packet.ticks);
            write(path, json);
            player.m_5661_(Component.m_237113_("已保存配方，正在重新加载"), true);
            MachineReloadListener.reloadNow();
            return null;
        } catch (Exception ex) {
            Modularmachinery.LOG.error("[MMCE] editor could not save recipe {}", packet.recipeId, ex);
            return "保存失败：" + ex.getMessage();
        }
    }

    /**
     * The canonical path of an editable recipe's source file, or null when the recipe is read-only,
     * unknown, missing on disk or outside the recipe directory.
     */
    @Nullable
    static Path source(String recipeId) throws IOException {
        var recipes = MachineReloadListener.getRecipeLoader();
        String source = recipes.getSourcePath(recipeId);
        if (!recipes.isSourceEditable(recipeId) || source == null) return null;
        Path root = ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile().toPath();
        Path path = new File(source).getCanonicalFile().toPath();
        return path.startsWith(root) && Files.isRegularFile(path) ? path : null;
    }

    /** Malformed JSON or a non-object root throws, so such a source is never replaced. */
    static JsonObject read(Path path) throws IOException {
        try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Writes a sibling temp file and moves it over the target, atomically where supported. */
    static void write(Path path, JsonObject json) throws IOException {
        Path temp = path.resolveSibling(path.getFileName() + ".mmce.tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
