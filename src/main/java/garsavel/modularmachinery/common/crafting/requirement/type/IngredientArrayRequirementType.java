/*
 * Parses a list of alternative items into a RequirementIngredientArray. decode checks the
 * top-level shape, then for each alternative works on a deep copy, fills in the shared amount, nbt
 * and nbt-display keys from the top level when missing, validates amounts, weight and item ID, and
 * wraps a RequirementItem in a Candidate. The array-wide chance comes from the top level. The
 * catalyst type reuses decode, and catalystMode only changes whether a zero amount is accepted.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code ingredient_array_input} type: a nonempty list of alternative items. The
 * top-level {@code amount}, {@code nbt} and {@code nbt-display} keys apply to every
 * alternative that does not set its own.
 */
public final class IngredientArrayRequirementType implements RequirementType {

    public static final String NAME = "ingredient_array_input";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        return decode(ioType, json, false);
    }

    public static RequirementIngredientArray decode(final IOType ioType, final JsonObject json,
            final boolean catalystMode) {
        // A null IO type, a missing or non-array items key, or an empty array all fail here,
        // before any alternative is read.
        if (ioType == null || !json.has("items") || !json.get("items").isJsonArray()
                || json.getAsJsonArray("items").isEmpty()) {
            throw new JsonParseException("ingredient_array_input requires valid IO and a nonempty items array");
        }
        final ArrayList<RequirementIngredientArray.Candidate> candidates = new ArrayList<>();
        for (final JsonElement element : json.getAsJsonArray("items")) {
            if (!element.isJsonObject()) {
                throw new JsonParseException("Each alternative must be an item object");
            }
            // Copying keeps the caller's JSON unchanged when shared keys are added below.
            final JsonObject item = element.getAsJsonObject().deepCopy();
            for (final String shared : List.of("amount", "nbt", "nbt-display")) {
                // An alternative's own value wins; e.g. top-level amount 4 with one alternative
                // giving amount 2 and another giving none yields amounts 2 and 4.
                if (!item.has(shared) && json.has(shared)) item.add(shared, json.get(shared).deepCopy());
            }
            if (item.has("consumeDurability")) {
                throw new JsonParseException("Alternative durability is not supported");
            }
            if (!item.has("item") || !item.get("item").isJsonPrimitive() || !item.getAsJsonPrimitive("item").isString()) {
                throw new JsonParseException("Missing item ID");
            }
            final int amount = integer(item, "amount", 1, catalystMode);
            // minAmount and maxAmount default to the resolved amount, so an alternative with only
            // amount 3 gets the range 3..3.
            final int minimum = integer(item, "minAmount", amount, catalystMode);
            final int maximum = integer(item, "maxAmount", amount, catalystMode);
            if (minimum > maximum) throw new JsonParseException("minAmount must not exceed maxAmount");
            // The weight comes from the alternative's own chance and is not clamped like the
            // top-level chance; only NaN, infinities and negatives are rejected.
            final float weight = item.has("chance") ? item.get("chance").getAsFloat() : 1.0F;
            if (!Float.isFinite(weight) || weight < 0) {
                throw new JsonParseException("Candidate weight must be finite and nonnegative");
            }
            final RequirementItem requirement = new RequirementItem(ioType, item.get("item").getAsString(), amount)
                    .withNbt(RecipeNbt.read(item));
            // An unresolvable item ID fails the whole parse rather than dropping that alternative.
            if (!requirement.isResolvable()) {
                throw new JsonParseException("Unknown alternative item: " + requirement.getRawId());
            }
            candidates.add(new RequirementIngredientArray.Candidate(requirement, minimum, maximum, weight));
        }
        return new RequirementIngredientArray(candidates, RequirementKeys.chanceOf(json), ioType);
    }

    /** Reads an exact integer; zero is allowed only in catalyst mode. */
    private static int integer(final JsonObject item, final String key, final int def, final boolean catalyst) {
        if (!item.has(key)) return def;
        try {
            if (!item.get(key).isJsonPrimitive() || !item.getAsJsonPrimitive(key).isNumber())
                throw new IllegalArgumentException();
            // intValueExact throws for fractions or values outside int range, e.g. 2.5 or
            // 3000000000; that, like the type and minimum checks, is rewrapped as a
            // JsonParseException naming the key.
            final int value = item.get(key).getAsBigDecimal().intValueExact();
            if (value < (catalyst ? 0 : 1)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException cause) {
            throw new JsonParseException(key + " must be a positive integer", cause);
        }
    }
}
