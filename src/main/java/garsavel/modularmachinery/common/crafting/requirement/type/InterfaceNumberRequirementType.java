/*
 * Builds a RequirementInterfaceNumInput from a non-empty interface name and a min bound, with max
 * falling back to min. The checks run in order: the IO type must be input, then the interface
 * name, then min, each failing with a RequirementParseException.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementInterfaceNumInput;
import garsavel.modularmachinery.common.machine.IOType;

/**
 * The {@code interface_number_input} type. Reads {@code interface}, {@code min} and an
 * optional {@code max} (defaulting to {@code min}); input-only.
 */
public final class InterfaceNumberRequirementType implements RequirementType {

    public static final String NAME = "interface_number_input";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        if (ioType != IOType.INPUT) {
            throw new RequirementParseException(
                    "interface_number_input requirement must be io-type 'input' (upstream's"
                            + " constructors hardcode IOType.INPUT, and reading a published value"
                            + " produces nothing)");
        }
        // A missing or non-primitive interface key becomes the empty string, so it reaches the
        // same error as an explicit empty name.
        final String iface = json.has("interface") && json.get("interface").isJsonPrimitive()
                ? json.get("interface").getAsString() : "";
        if (iface.isEmpty()) {
            throw new RequirementParseException(
                    "interface_number_input requirement has no 'interface' (the name of a"
                            + " smart interface type the machine declares)");
        }
        if (!json.has("min") || !json.get("min").isJsonPrimitive()) {
            throw new RequirementParseException("interface_number_input requirement has no 'min'");
        }
        final float min = json.get("min").getAsFloat();
        // Without a primitive max the range collapses to a single value, e.g. {"min": 5} gives min
        // 5 and max 5.
        final float max = json.has("max") && json.get("max").isJsonPrimitive()
                ? json.get("max").getAsFloat() : min;
        return new RequirementInterfaceNumInput(iface, min, max);
    }
}
