package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.machine.IOType;

/**
 * The {@code fluid_pertick} requirement type. It is parsed as a {@code fluid}, so the
 * JSON shape is identical to {@code fluid} (amount = per-tick rate).
 */
public final class FluidPerTickRequirementType implements RequirementType {

    public static final String NAME = "fluid_pertick";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        // Only a chance of exactly 1 passes. Any other value, even a valid 0.5, is rejected here
        // before the fluid parser would accept it.
        if (json.has("chance") && json.get("chance").getAsFloat() != 1f) {
            throw new JsonParseException("fluid_pertick is a continuous rate and does not support chance");
        }
        // Delegates so key handling stays identical to fluid, then wraps the result.
        final RequirementFluid fluid = (RequirementFluid) new FluidRequirementType().createRequirement(ioType, json);
        return new RequirementFluidPerTick(fluid);
    }
}
