/*
 * Builds per-tick gas requirements from recipe JSON once Mekanism is present. It checks for a
 * string gas name and a numeric amount, and rejects any chance other than 1. The gas must resolve,
 * and the optional parallelizeUnaffected flag is copied over.
 */
package garsavel.modularmachinery.integration.mekanism;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementKeys;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;

/**
 * Type registration for continuous gas rates.
 */
public final class GasPerTickRequirementType implements RequirementType {

    /**
     * The type name used to pick this factory.
     */
    public static final String NAME = "gas_pertick";

    @Override
    public String requiresModid() {
        return "mekanism";
    }

    @Override
    public Requirement createRequirement(IOType io, JsonObject json) {
        if (!json.has("gas")
                || !json.get("gas").isJsonPrimitive()
                || !json.getAsJsonPrimitive("gas").isString()) {
            throw new JsonParseException("gas_pertick requirement needs a gas name");
        }
        if (!json.has("amount")
                || !json.get("amount").isJsonPrimitive()
                || !json.getAsJsonPrimitive("amount").isNumber()) {
            throw new JsonParseException("gas_pertick requirement needs a numeric amount");
        }
        // The chance key may be left out or given as exactly 1. For example, "chance": 0.5 is
        // rejected.
        if (json.has("chance") && RequirementKeys.chanceOf(json) != 1F) {
            throw new JsonParseException("gas_pertick is a continuous rate and does not support chance");
        }
        RequirementGasPerTick result = new RequirementGasPerTick(
                io, json.get("gas").getAsString(), json.get("amount").getAsLong());
        // The gas name is checked when the recipe is loaded, so an unknown id is reported with the
        // raw id text as given.
        if (!result.isResolvable()) {
            throw new JsonParseException("Unknown Mekanism gas: " + result.getRawId());
        }
        // The flag is set only when the key is present, so the constructor's default applies
        // otherwise.
        if (json.has("parallelizeUnaffected")) {
            result.setParallelizeUnaffected(json.get("parallelizeUnaffected").getAsBoolean());
        }
        return result;
    }
}
