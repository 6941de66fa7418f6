/*
 * Normalizes per-tick fluid requirements held as JsonObjects, exposing only the fluid, its
 * direction and an integer rate. validate checks the shape and rebuilds the requirement through
 * create. create reuses the basic fluid requirement, then swaps in the per-tick type and drops
 * chance. merge applies a validated edit to a copy of the source, keeping the source's direction
 * and its other fields.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

/**
 * 流体每 tick 需求编辑器：仅暴露具体流体与速率。
 */
public final class FluidTickEditor {

    private FluidTickEditor() {
    }

    public static boolean isRate(final JsonObject json) {
        return json != null && json.has("type") && json.get("type").isJsonPrimitive()
                && "modularmachinery:fluid_pertick".equals(json.get("type").getAsString());
    }

    public static JsonObject create(final String fluid, final boolean output, final int rate) {
        final JsonObject clean = BasicRequirementType.FLUID.create(fluid, output, rate, 1F);
        clean.addProperty("type", "modularmachinery:fluid_pertick");
        // The per-tick form carries no chance, so the value passed to the base requirement is
        // removed rather than kept.
        clean.remove("chance");
        return clean;
    }

    public static JsonObject validate(final JsonObject json) {
        if (!isRate(json)
                || !json.has("io-type") || !json.get("io-type").isJsonPrimitive()
                || !json.has("fluid") || !json.get("fluid").isJsonPrimitive()
                || !json.getAsJsonPrimitive("fluid").isString()
                || json.has("nbt") || json.has("nbt-display")) {
            throw new IllegalArgumentException("仅支持具体流体的每 tick 需求；NBT 等高级条件请修改源文件");
        }
        final String io = json.get("io-type").getAsString();
        if (!"input".equals(io) && !"output".equals(io)) {
            throw new IllegalArgumentException("输入输出方向无效");
        }
        final int rate;
        try {
            if (!json.has("amount") || !json.get("amount").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("amount").isNumber()) {
                throw new IllegalArgumentException();
            }
            // Only exact integers pass: 2.5 or 3000000000 throw and are reported as a rate error.
            rate = json.get("amount").getAsBigDecimal().intValueExact();
        } catch (final RuntimeException ignored) {
            throw new IllegalArgumentException("速率必须为 1～2000000000 mB/t 的整数");
        }
        // An existing chance is tolerated only when it equals 1: 1.0 passes, and 0.5 is rejected.
        if (json.has("chance") && (!json.get("chance").isJsonPrimitive()
                || !json.getAsJsonPrimitive("chance").isNumber()
                || json.get("chance").getAsDouble() != 1D)) {
            throw new IllegalArgumentException("持续流体速率不支持概率；已有 chance 只能为 1");
        }
        return create(json.get("fluid").getAsString(), io.equals("output"), rate);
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
        // A source that fails here throws with validate's own message, not a separate source
        // error.
        validate(source);
        if (!source.get("io-type").equals(clean.get("io-type"))) {
            throw new IllegalArgumentException("不能改变持续流体的输入输出方向，请另建需求");
        }
        // Only fluid and amount come from the edit; other keys, such as an existing chance of 1,
        // stay as in the source.
        final JsonObject result = source.deepCopy();
        result.add("fluid", clean.get("fluid"));
        result.add("amount", clean.get("amount"));
        return result;
    }
}
