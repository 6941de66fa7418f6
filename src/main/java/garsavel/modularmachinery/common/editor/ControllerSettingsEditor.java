package garsavel.modularmachinery.common.editor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.machine.MachineLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Writes a machine's controller color and has-factory flag back into the JSON file it was loaded
 * from. The path comes from the loader and is canonicalized, and it must lie inside the machinery
 * directory. The file is reread and its registryname is compared with the ID before the two fields
 * are set. The output goes to a temporary sibling file, which is then moved over the original.
 */
public final class ControllerSettingsEditor {

    private ControllerSettingsEditor() {
    }

    public static void save(MachineLoader loader, String id, int color, boolean hasFactory) throws IOException {
        // A null or blank ID also fails here, under the color message. The color must be a 24-bit
        // RGB value from 0 to 0xFFFFFF.
        if (id == null || id.isBlank() || color < 0 || color > 0xFFFFFF) {
            throw new IllegalArgumentException("颜色必须是 000000～FFFFFF 的 RGB 值");
        }
        String sourcePath = loader.getSourcePath(id);
        if (sourcePath == null) {
            throw new IllegalArgumentException("该机器没有可编辑的 JSON 源文件");
        }
        // Canonicalizing both paths resolves ".." and symbolic links before startsWith, so a
        // source outside the machinery directory is refused.
        Path file = new File(sourcePath).getCanonicalFile().toPath();
        Path machineryRoot = ModDataHolder.INSTANCE.getMachineryDirectory().getCanonicalFile().toPath();
        if (!file.startsWith(machineryRoot) || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("机器来源只读，未保存修改");
        }
        JsonObject json;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // A missing or different registryname means the file no longer holds this machine.
        if (!json.has("registryname") || !id.equals(json.get("registryname").getAsString())) {
            throw new IllegalArgumentException("机器文件已发生变化，请重新加载后再编辑");
        }
        // Written as six uppercase hex digits; 0x00FF80 becomes "00FF80". Locale.ROOT keeps the
        // formatting independent of the system locale.
        json.addProperty("color", String.format(Locale.ROOT, "%06X", color));
        json.addProperty("has-factory", hasFactory);
        // The temporary file sits in the same directory (for example "a.json.mmc.tmp"), so the
        // move stays on one file system.
        Path temp = file.resolveSibling(file.getFileName() + ".mmc.tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
