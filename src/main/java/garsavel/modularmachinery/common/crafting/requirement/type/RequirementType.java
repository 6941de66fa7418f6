package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;

import org.jetbrains.annotations.Nullable;

/**
 * One requirement kind, turning a requirement's JSON into a {@code Requirement}.
 */
public interface RequirementType {

    /**
     * Builds the requirement from its JSON.
     */
    Requirement createRequirement(IOType ioType, JsonObject json);

    /**
     * The mod this type needs, or {@code null}.
     */
    @Nullable
    default String requiresModid() {
        // Most types depend on no other mod, so null is the default.
        return null;
    }
}
