package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonObject;

/**
 * JSON-key and scalar helpers shared by the requirement types.
 */
public final class RequirementKeys {

    private RequirementKeys() {}

    /**
     * Clamps a JSON item amount to 1..64; a missing key gives 1.
     */
    public static int clampedItemAmount(final JsonObject json) {
        if (json.has("amount") && json.get("amount").isJsonPrimitive()) {
            // Out-of-range values clamp instead of failing: 0 gives 1, 100 gives 64.
            return Math.max(1, Math.min(64, json.get("amount").getAsInt()));
        }
        return 1;
    }

    /** Falls back to a 1.0 chance when the key is missing or out of [0, 1]. */
    public static float chanceOf(final JsonObject json) {
        if (json.has("chance") && json.get("chance").isJsonPrimitive()) {
            final float chance = json.get("chance").getAsFloat();
            // Out-of-range values fall back to 1 instead of clamping: 1.5 gives 1 and -0.2 gives
            // 1. NaN fails both comparisons and also gives 1.
            return chance >= 0F && chance <= 1F ? chance : 1F;
        }
        return 1F;
    }

    /**
     * A fluid requirement without {@code amount} is a parse error; negative amounts become 0.
     */
    public static int requiredFluidAmount(final String opNamePrefix, final JsonObject json) {
        if (json.has("amount") && json.get("amount").isJsonPrimitive()) {
            // Negative amounts clamp to 0, so -50 gives 0.
            return Math.max(0, json.get("amount").getAsInt());
        }
        throw new RequirementParseException(opNamePrefix + ": fluid requirement has no amount");
    }

    public static int requiredInt(final String opNamePrefix, final JsonObject json, final String key,
            final String typeName) {
        // No range check here; the value is returned as Gson reads it.
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsInt();
        }
        throw new RequirementParseException(opNamePrefix + ": " + typeName + " requirement has no " + key);
    }

    public static String requiredString(final String opNamePrefix, final JsonObject json, final String key,
            final String typeName) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsString();
        }
        throw new RequirementParseException(opNamePrefix + ": " + typeName + " requirement has no " + key);
    }
}
