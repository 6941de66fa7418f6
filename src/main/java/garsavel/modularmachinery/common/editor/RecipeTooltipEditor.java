/*
 * Reads a recipe's tooltip lines, checks a draft of them against size limits, and decides how an
 * edited line is stored. read feeds RecipeOptionsEditor.read, and validate runs inside
 * RecipeOptionsEditor.merge before the lines are written back.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** 配方附加说明契约：维护 JEI 中的纯文本行。 */
public final class RecipeTooltipEditor {
    public static final int MAX_LINES = 64;
    public static final int MAX_LINE_LENGTH = 512;
    /**
     * The total cap is tighter than 64 lines of 512 characters (32768), so a long draft can fail
     * on the total alone.
     */
    public static final int MAX_CHARACTERS = 8192;

    private RecipeTooltipEditor() {
    }

    /** 读取原始 tooltip 行，不丢弃空行。 */
    public static List<String> read(JsonObject snapshot) {
        ArrayList<String> lines = new ArrayList<>();
        if (snapshot.has("tooltips")) {
            for (JsonElement line : snapshot.getAsJsonArray("tooltips")) {
                lines.add(line.getAsString());
            }
        }
        return List.copyOf(lines);
    }

    /** 限制行数、每行长度与总长度，并禁止控制字符。 */
    public static void validate(List<String> lines) {
        if (lines == null || lines.size() > MAX_LINES)
            throw new IllegalArgumentException("附加说明最多 64 行");
        int total = 0;
        for (String line : lines) {
            if (line == null || line.length() > MAX_LINE_LENGTH
                    || line.codePoints().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("说明每行最多 512 字，不能含换行或控制字符");
            // Lengths are UTF-16 units, the same measure as the per-line check.
            total += line.length();
        }
        if (total > MAX_CHARACTERS) throw new IllegalArgumentException("附加说明总长度最多 8192 字");
    }

    /** 未改动的行保留原字面量，改动的行按显示名称格式写入。 */
    public static String editedLine(String original, String text) {
        // Comparing against the editable form of the original keeps its stored literal when the
        // text was not changed, so opening and saving does not reformat it.
        if (text.equals(MachineNameFormatting.editable(original))) return original;
        return MachineNameFormatting.display(text);
    }
}
