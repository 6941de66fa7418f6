/*
 * Handles item requirements whose item is the any:fuel placeholder, matched without regard to
 * case, with a burn time and a consumption chance. validate rejects NBT, consumeDurability and
 * non-input forms, reads time as an exact integer, and rebuilds through create. create enforces
 * the ranges. merge lays the edit's time and chance over a copy of the source.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

/**
 * 燃料编辑器：只处理 any:fuel 燃料输入。
 */
public final class FuelEditor {

    private FuelEditor() {
    }

    public static boolean isFuel(final JsonObject json) {
        return json != null && json.has("type") && json.get("type").isJsonPrimitive()
                && "modularmachinery:item".equals(json.get("type").getAsString())
                && json.has("item") && json.get("item").isJsonPrimitive()
                && "any:fuel".equalsIgnoreCase(json.get("item").getAsString());
    }

    public static JsonObject create(final int time, final float chance) {
        if (time < 1 || time > 2_000_000_000) {
            throw new IllegalArgumentException("燃烧时间必须为 1～2000000000 tick");
        }
        // NaN would slip past both comparisons, so isFinite is tested first.
        if (!Float.isFinite(chance) || chance < 0F || chance > 1F) {
            throw new IllegalArgumentException("消耗概率必须为 0～1");
        }
        final JsonObject result = new JsonObject();
        result.addProperty("type", "modularmachinery:item");
        result.addProperty("io-type", "input");
        result.addProperty("item", "any:fuel");
        result.addProperty("time", time);
        result.addProperty("chance", chance);
        return result;
    }

    public static JsonObject validate(final JsonObject json) {
        if (!isFuel(json) || !json.has("io-type") || !"input".equals(json.get("io-type").getAsString())
                || json.has("nbt") || json.has("nbt-display") || json.has("consumeDurability")) {
            throw new IllegalArgumentException("仅支持无 NBT 的普通燃料输入；高级条件请修改源文件");
        }
        final int time;
        try {
            if (!json.has("time") || !json.get("time").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("time").isNumber()) {
                throw new IllegalArgumentException();
            }
            time = json.get("time").getAsBigDecimal().intValueExact();
        } catch (final RuntimeException ignored) {
            throw new IllegalArgumentException("燃烧时间必须为整数");
        }
        if (json.has("chance")
                && (!json.get("chance").isJsonPrimitive() || !json.getAsJsonPrimitive("chance").isNumber())) {
            throw new IllegalArgumentException("消耗概率必须为 0～1 的数字");
        }
        // A missing chance means 1. A present one such as 1.5 is read here and then rejected by
        // create.
        return create(time, json.has("chance") ? json.get("chance").getAsFloat() : 1F);
    }

    public static boolean canEdit(final JsonObject json) {
        try {
            validate(json);
            return true;
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    public static JsonObject merge(final JsonObject source, final JsonObject edited) {
        final JsonObject clean = validate(edited);
        if (source == null) {
            return clean;
        }
        if (!canEdit(source)) {
            throw new IllegalArgumentException("源需求不是普通燃料输入，或包含高级条件，请修改源文件");
        }
        // Keys other than time and chance come from the source, so an item written as ANY:FUEL
        // keeps its casing.
        final JsonObject result = source.deepCopy();
        result.add("time", clean.get("time"));
        result.add("chance", clean.get("chance"));
        return result;
    }
}
