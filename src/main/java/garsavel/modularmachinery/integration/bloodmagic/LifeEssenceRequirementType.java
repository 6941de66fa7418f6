/*
 * Parses a `lifeessence` requirement from recipe JSON. It requires an integral `amount` that fits
 * a non-negative int. An optional boolean `perTick` picks the per-tick `Rate` form instead of the
 * one-shot form. An optional `parallelizeUnaffected` flag is passed on to the result. Bad input is
 * reported as `JsonParseException`.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;

public final class LifeEssenceRequirementType implements RequirementType {

    @Override
    public String requiresModid() {
        return "bloodmagic";
    }

    @Override
    public Requirement createRequirement(final IOType io, final JsonObject json) {
        // Rejects a missing amount, an object or array, and a string such as "5", before any
        // number is read.
        if (!json.has("amount") || !json.get("amount").isJsonPrimitive() ||
                !json.getAsJsonPrimitive("amount").isNumber()) {
            throw new JsonParseException("lifeessence requires an integer amount");
        }
        final int amount;
        try {
            // `intValueExact` throws on a non-zero fraction (1.5) or on a value beyond int range
            // (2147483648). A whole value written as 1.0 is still accepted as 1.
            amount = json.get("amount").getAsBigDecimal().intValueExact();
        } catch (ArithmeticException exception) {
            throw new JsonParseException("lifeessence amount is outside the integer range", exception);
        }
        // Zero is allowed; only negative amounts are rejected.
        if (amount < 0) {
            throw new JsonParseException("lifeessence amount must be non-negative");
        }
        // With no `perTick` key the requirement is one-shot.
        boolean rate = false;
        if (json.has("perTick")) {
            if (!json.get("perTick").isJsonPrimitive() ||
                    !json.getAsJsonPrimitive("perTick").isBoolean()) {
                throw new JsonParseException("lifeessence perTick must be boolean");
            }
            rate = json.get("perTick").getAsBoolean();
        }
        final var result = rate ? new RequirementLifeEssence.Rate(io, amount) :
                new RequirementLifeEssence(io, amount);
        // The key is optional; when it is absent, the requirement keeps its default setting.
        if (json.has("parallelizeUnaffected")) {
            result.setParallelizeUnaffected(json.get("parallelizeUnaffected").getAsBoolean());
        }
        return result;
    }
}
