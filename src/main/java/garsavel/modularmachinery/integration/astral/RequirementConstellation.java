/*
 * Models a recipe input condition that is met while a constellation provider inside the
 * requirement's selector reports a given constellation as active. canStart walks the component
 * positions of the selector and succeeds at the first matching provider. It consumes nothing. Type
 * builds the requirement from JSON: it rejects anything other than an input, strips an optional
 * legacy prefix, assumes the astralsorcery namespace when none is given, and requires the name to
 * exist in the constellation registry.
 */
package garsavel.modularmachinery.integration.astral;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.astralsorcery.common.constellation.ConstellationRegistry;
import garsavel.modularmachinery.common.crafting.ConditionRequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class RequirementConstellation extends ConditionRequirement {
    private final ResourceLocation constellation;

    public RequirementConstellation(final ResourceLocation constellation) {
        this.constellation = constellation;
    }

    public ResourceLocation constellation() {
        return constellation;
    }

    @Override
    public String typeId() {
        return "modularmachinery:constellation";
    }

    @Override
    public String describe() {
        return "Active constellation " + constellation;
    }

    @Override
    public String describeFailure(final MachineContext context) {
        return "error.modularmachinery.requirement.constellation.less";
    }

    @Override
    public boolean canStart(final MachineContext context) {
        // Positions that fail the level's m_46805_ check are skipped before their tile is fetched.
        // If the selector has no positions, or none of them matches, the condition fails.
        for (BlockPos pos : context.forSelector(getSelectorTag()).getComponentPositions()) {
            if (context.getLevel().m_46805_(pos)
                    && context.getLevel().m_7702_(pos) instanceof TileConstellationProvider t
                    && t.isActive(constellation)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeJson(final JsonObject json) {
        // The full namespaced id is written. It contains ':', so the parser reads it back
        // unchanged.
        json.addProperty("constellation", constellation.toString());
    }

    public static final class Type implements RequirementType {
        @Override
        public String requiresModid() {
            return "astralsorcery";
        }

        @Override
        public Requirement createRequirement(
                final IOType io, final JsonObject json) {
            // The direction is checked before the name, so an output is rejected even when its
            // name is valid.
            if (io != IOType.INPUT) {
                throw new JsonParseException("constellation supports input conditions only");
            }
            if (!json.has("constellation") || !json.get("constellation").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("constellation").isString()) {
                throw new JsonParseException("constellation requires a registry name");
            }
            String raw = json.get("constellation").getAsString();
            // Example: "astralsorcery.constellation.discidia" becomes "discidia" and then
            // "astralsorcery:discidia".
            if (raw.startsWith("astralsorcery.constellation.")) {
                raw = raw.substring("astralsorcery.constellation.".length());
            }
            ResourceLocation id = ResourceLocation.m_135820_(raw.contains(":") ? raw : "astralsorcery:" + raw);
            // A null id and an id missing from the registry both fail with the raw text in the
            // message.
            if (id == null || ConstellationRegistry.getConstellation(id) == null) {
                throw new JsonParseException("Unknown constellation: " + raw);
            }
            return new RequirementConstellation(id);
        }
    }
}
