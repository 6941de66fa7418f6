/*
 * Builds one-off gas requirements from recipe JSON once Mekanism is present. It checks for a
 * string gas name and a numeric amount, and reads the chance through the shared key helper. The
 * gas must resolve, and the optional parallelizeUnaffected flag is copied over.
 */
package garsavel.modularmachinery.integration.mekanism;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementKeys;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;

/**
 * Type registration for Mekanism gas requirements (JSON: { "type": "gas", "gas":
 * "hydrogen", "amount": 100 }).
 */
public final class GasRequirementType implements RequirementType {

    /**
     * The type name used to pick this factory.
     */
    public static final String NAME = "gas";

    @Override
    public String requiresModid() {
        return "mekanism";
    }

    @Override
    public Requirement createRequirement(IOType io, JsonObject json) {
        if (!json.has("gas")
                || !json.get("gas").isJsonPrimitive()
                || !json.getAsJsonPrimitive("gas").isString()) {
            throw new JsonParseException("gas requirement needs a gas name");
        }
        if (!json.has("amount")
                || !json.get("amount").isJsonPrimitive()
                || !json.getAsJsonPrimitive("amount").isNumber()) {
            throw new JsonParseException("gas requirement needs a numeric amount");
        }

        // The chance is read whether or not the key is present, and any value the helper returns
        // is accepted, unlike the per-tick type.
        float chance = RequirementKeys.chanceOf(json);
        RequirementGas result = new RequirementGas(io,
                                                   json.get("gas").getAsString(),
                                                   json.get("amount").getAsInt(),
                                                   chance);
        // Unknown gas ids are rejected when the recipe is loaded, with the raw id text in the
        // message.
        if (!result.isResolvable()) {
            throw new JsonParseException("Unknown Mekanism gas: " + result.getRawId());
        }
        if (json.has("parallelizeUnaffected")) {
            result.setParallelizeUnaffected(json.get("parallelizeUnaffected").getAsBoolean());
        }
        return result;
    }
}
