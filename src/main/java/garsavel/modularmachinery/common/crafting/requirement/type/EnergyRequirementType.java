/*
 * Turns an energy requirement's JSON into a RequirementEnergy whose per-tick amount comes from the
 * required energyPerTick key. createRequirement delegates to create with an empty prefix, and
 * create uses the prefix only at the front of parse-error messages.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.machine.IOType;

/**
 * The {@code energy} requirement type. The required key is {@code energyPerTick}.
 */
public final class EnergyRequirementType implements RequirementType {

    public static final String NAME = "energy";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        return create(ioType, json, "");
    }

    public Requirement create(final IOType ioType, final JsonObject json, final String opNamePrefix) {
        final int perTick = RequirementKeys.requiredInt(opNamePrefix, json, "energyPerTick", "energy");
        return new RequirementEnergy(ioType, perTick);
    }
}
