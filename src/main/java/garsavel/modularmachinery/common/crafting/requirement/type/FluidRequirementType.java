/*
 * Builds a RequirementFluid from a fluid name, a required amount, an optional chance and NBT read
 * from the same object. createRequirement passes an empty prefix to create, which uses the prefix
 * only in error messages.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

/**
 * The {@code fluid} requirement type, with optional chance and NBT.
 */
public final class FluidRequirementType implements RequirementType {

    public static final String NAME = "fluid";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        return create(ioType, json, "");
    }

    public Requirement create(final IOType ioType, final JsonObject json, final String opNamePrefix) {
        final String rawFluid = readName(json);
        // readName yields null for a missing, non-primitive or empty fluid value, so all three
        // cases end up in this error.
        if (rawFluid == null) {
            throw new RequirementParseException(opNamePrefix + ": fluid requirement has no 'fluid' key");
        }
        // A negative amount is clamped to 0, a missing amount throws, and a chance outside 0..1
        // falls back to 1, e.g. chance 1.5 gives 1.0.
        return new RequirementFluid(ioType, rawFluid,
                RequirementKeys.requiredFluidAmount(opNamePrefix, json),
                RequirementKeys.chanceOf(json)
        ).withNbt(RecipeNbt.read(json));
    }

    private static String readName(final JsonObject json) {
        if (json.has("fluid") && json.get("fluid").isJsonPrimitive()) {
            final String raw = json.get("fluid").getAsString();
            return (raw == null || raw.isEmpty()) ? null : raw;
        }
        return null;
    }
}
