/*
 * Parses an item requirement. The item key is required and must be non-empty, and the value
 * any:fuel in any letter case diverts to RequirementFuel.parse. Every other value becomes a
 * RequirementItem with a clamped amount, chance, NBT and an optional consumeDurability.
 * createRequirement passes an empty prefix to create, which puts it in front of error messages.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFuel;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

/**
 * The {@code item} requirement type, with optional chance, NBT and
 * {@code consumeDurability}.
 *
 * <p>{@code item: "any:fuel"} is parsed as a fuel requirement instead of a plain item.
 */
public final class ItemRequirementType implements RequirementType {

    public static final String NAME = "item";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        return create(ioType, json, "");
    }

    public Requirement create(final IOType ioType, final JsonObject json, final String opNamePrefix) {
        // requiredString throws when item is missing or not a primitive; an empty string gets past
        // it and is caught just below.
        final String rawId = RequirementKeys.requiredString(opNamePrefix, json, "item", "item");
        if (rawId.isEmpty()) {
            throw new RequirementParseException(opNamePrefix + ": item requirement has no 'item' key");
        }
        if (rawId.equalsIgnoreCase("any:fuel")) {
            return RequirementFuel.parse(ioType, json, false);
        }
        // The amount is clamped to 1..64 and defaults to 1, e.g. 100 gives 64 and 0 gives 1; the
        // chance falls back to 1 outside 0..1.
        final RequirementItem itemReq = new RequirementItem(
                ioType,
                rawId,
                RequirementKeys.clampedItemAmount(json),
                RequirementKeys.chanceOf(json)
        );
        itemReq.withNbt(RecipeNbt.read(json));
        if (json.has("consumeDurability")) {
            final JsonElement durability = json.get("consumeDurability");
            if (!durability.isJsonPrimitive() || !durability.getAsJsonPrimitive().isNumber()) {
                throw new RequirementParseException("consumeDurability must be a nonnegative integer");
            }
            // intValueExact rejects fractions and values beyond int range; that, and any
            // IllegalArgumentException raised while applying the damage, becomes a
            // RequirementParseException.
            try {
                final int damage = durability.getAsBigDecimal().intValueExact();
                itemReq.withConsumeDurability(damage);
            } catch (final ArithmeticException | IllegalArgumentException invalid) {
                throw new RequirementParseException("consumeDurability must be a nonnegative integer and is input-only");
            }
        }
        return itemReq;
    }
}
