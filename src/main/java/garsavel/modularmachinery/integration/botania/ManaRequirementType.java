/*
 * Turns a mana requirement's JSON object into a RequirementMana for the given IO direction,
 * rejecting bad input with JsonParseException. amount must be a number that is an exact
 * non-negative int, and the optional perTick must be a boolean; when it is true, the per-tick Rate
 * subclass is built.
 */
package garsavel.modularmachinery.integration.botania;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;

/** Parses Botania mana requirements from recipe JSON. */
public final class ManaRequirementType implements RequirementType {
    @Override public String requiresModid() { return "botania"; }

    @Override
    public Requirement createRequirement(IOType io, JsonObject json) {
        if (!json.has("amount") || !json.get("amount").isJsonPrimitive()
                || !json.getAsJsonPrimitive("amount").isNumber()) {
            throw new JsonParseException("mana requires an integer amount");
        }
        int amount;
        try {
            // intValueExact throws for any fractional part or for values outside the int range, so
            // 1.5 and 2147483648 both end up here, while a value such as 3.0 passes as 3.
            amount = json.get("amount").getAsBigDecimal().intValueExact();
        } catch (ArithmeticException exception) {
            throw new JsonParseException("mana amount is outside the integer range", exception);
        }
        // Zero is accepted; only negative amounts are rejected.
        if (amount < 0) {
            throw new JsonParseException("mana amount must be non-negative");
        }
        // When perTick is absent, the requirement is one-time.
        boolean rate = false;
        if (json.has("perTick")) {
            if (!json.get("perTick").isJsonPrimitive() || !json.getAsJsonPrimitive("perTick").isBoolean()) {
                throw new JsonParseException("mana perTick must be boolean");
            }
            rate = json.get("perTick").getAsBoolean();
        }
        RequirementMana requirement = rate
                ? new RequirementMana.Rate(io, amount)
                : new RequirementMana(io, amount);
        // parallelizeUnaffected is optional and, when present, is applied to either kind of
        // requirement.
        if (json.has("parallelizeUnaffected")) {
            requirement.setParallelizeUnaffected(json.get("parallelizeUnaffected").getAsBoolean());
        }
        return requirement;
    }
}
