/*
 * Turns a recipe's JSON into an editable Options draft and writes an edited draft back onto a copy
 * of that JSON. read supplies defaults for missing keys, and merge uses the same defaults to
 * decide which optional keys to write, so reading and then merging an unchanged recipe adds no new
 * keys. merge checks its arguments, the thread settings and the tooltip lines before copying, and
 * works on a deep copy so the source object stays as it was.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.data.Config;

import java.util.List;

/** 配方选项契约：集中处理优先级、线程、并行与附加 JEI 设置。 */
public final class RecipeOptionsEditor {
    private RecipeOptionsEditor() {}

    /** 配方选项草稿；tooltips 在构造时复制为不可变列表。 */
    public record Options(int priority, boolean cancel, String threadName, int maxThreads,
                          boolean parallelized, boolean loadJEI, List<String> tooltips) {
        /**
         * Copying here keeps later changes to the caller's list out of the record; List.copyOf
         * also rejects a null list or a null line.
         */
        public Options {
            tooltips = List.copyOf(tooltips);
        }
    }

    /** 从现有配方读取编辑器初始值。 */
    public static Options read(JsonObject snapshot) {
        // Missing keys fall back to priority 0, cancel false, an empty thread name, maxThreads -1,
        // the configured parallel default, loadJEI true and whatever lines
        // RecipeTooltipEditor.read finds.
        return new Options(
                snapshot.has("priority") ? snapshot.get("priority").getAsInt() : 0,
                snapshot.has("cancelIfPerTickFails") && snapshot.get("cancelIfPerTickFails").getAsBoolean(),
                snapshot.has("threadName") ? snapshot.get("threadName").getAsString() : "",
                snapshot.has("maxThreads") ? snapshot.get("maxThreads").getAsInt() : -1,
                snapshot.has("parallelized") ? snapshot.get("parallelized").getAsBoolean()
                        : Config.recipeParallelizeEnabledByDefault(),
                !snapshot.has("loadJEI") || snapshot.get("loadJEI").getAsBoolean(),
                RecipeTooltipEditor.read(snapshot));
    }

    /** 校验线程名称与线程上限；-1 为默认值。 */
    public static void validateThreads(String name, int limit) {
        // length() counts UTF-16 units, so a character outside the basic plane uses two of the
        // 256; any ISO control code point, such as a newline, fails.
        if (name == null || name.length() > 256
                || name.codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("线程名称最多 256 字，不能含换行或控制字符");
        // Only -1 and non-negative values pass; -2 is the first rejected value.
        if (limit < -1) throw new IllegalArgumentException("配方线程上限须为 -1～2147483647 的整数");
    }

    /** 可选字段仅在源文件已有或取值非默认时写出。 */
    public static JsonObject merge(JsonObject source, String name, int ticks, Options options) {
        // Ticks must lie in 1..2,000,000,000 and the name may have at most 200 characters; a blank
        // name is allowed and removes displayName below.
        if (source == null || options == null || name == null || name.length() > 200
                || ticks < 1 || ticks > 2_000_000_000) throw new IllegalArgumentException("配方名称或运行时间无效");
        validateThreads(options.threadName(), options.maxThreads());
        RecipeTooltipEditor.validate(options.tooltips());
        JsonObject result = source.deepCopy();
        if (name.isBlank()) result.remove("displayName");
        else result.addProperty("displayName", MachineNameFormatting.display(name));
        result.addProperty("recipeTime", ticks);
        // Each optional key is written when the source already had it, so an explicit value is
        // updated even when it returns to the default, or when the draft differs from the default
        // read() uses; e.g. a source without priority and a draft priority of 0 stays without the
        // key, while priority 5 adds it.
        if (source.has("priority") || options.priority() != 0) result.addProperty("priority", options.priority());
        if (source.has("cancelIfPerTickFails") || options.cancel()) result.addProperty("cancelIfPerTickFails", options.cancel());
        if (source.has("threadName") || !options.threadName().isEmpty()) result.addProperty("threadName", options.threadName());
        if (source.has("maxThreads") || options.maxThreads() != -1) result.addProperty("maxThreads", options.maxThreads());
        if (source.has("parallelized") || options.parallelized() != Config.recipeParallelizeEnabledByDefault())
            result.addProperty("parallelized", options.parallelized());
        if (source.has("loadJEI") || !options.loadJEI()) result.addProperty("loadJEI", options.loadJEI());
        // The array is rebuilt from the draft, so an existing tooltips key whose lines were all
        // removed is written as an empty array, not deleted.
        if (source.has("tooltips") || !options.tooltips().isEmpty()) {
            JsonArray lines = new JsonArray();
            options.tooltips().forEach(lines::add);
            result.add("tooltips", lines);
        }
        return result;
    }

}
