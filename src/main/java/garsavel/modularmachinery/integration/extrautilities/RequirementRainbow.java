/*
 * A machine recipe condition that passes when any component position chosen by the requirement's
 * selector holds a rainbow provider that reports a running generator; it consumes and produces
 * nothing. canStart, the per-tick plan and doIOTick all reduce to that same check. The nested Type
 * builds it from JSON only as an input without amount or power keys.
 */
package garsavel.modularmachinery.integration.extrautilities;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.ConditionRequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.TickBatchRequirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class RequirementRainbow extends ConditionRequirement implements TickBatchRequirement {
    @Override public String typeId() { return "modularmachinery:rainbow"; }
    @Override public String describe() { return "Adjacent running rainbow generator (Extra Utilities Rebirth)"; }
    @Override public String describeFailure(MachineContext context) { return "error.modularmachinery.requirement.rainbow.less"; }
    @Override public boolean canStart(MachineContext context) {
        // The first provider reporting running returns true; positions failing the level check or
        // holding other tiles are skipped, and an empty position list gives false.
        for (BlockPos at : context.forSelector(getSelectorTag()).getComponentPositions()) {
            if (context.getLevel().m_46805_(at) && context.getLevel().m_7702_(at) instanceof TileRainbowProvider tile && tile.isRunning()) return true;
        }
        return false;
    }
    /**
     * Writes nothing, matching createRequirement, which rejects amount and power keys.
     */
    @Override public void writeJson(JsonObject json) {}
    @Override public boolean isBatchPerTick() { return true; }

    /**
     * Checks every rainbow sibling, not only this one, and keeps the first failure message; copies
     * is ignored, so 1 or 64 copies give the same outcome.
     */
    @Override
    public TickPlan planTick(MachineContext context, List<Requirement> siblings, int copies) {
        String failure = siblings.stream().filter(r -> r instanceof RequirementRainbow)
                .filter(r -> !r.canStart(context))
                .findFirst()
                .map(r -> r.describeFailure(context))
                .orElse(null);
        return new TickPlan() {
            @Override public boolean valid() { return failure == null; }
            @Override public String failure() { return failure; }
            // Re-checks every rainbow sibling at execution time, so a generator that stops between
            // planning and execution still fails the tick.
            @Override public boolean execute() {
                return valid() && siblings.stream().filter(r -> r instanceof RequirementRainbow)
                        .allMatch(r -> r.canStart(context));
            }
        };
    }

    /**
     * Returns null on success or the failure key otherwise, re-evaluated on every call.
     */
    @Override public String doIOTick(MachineContext context, int copies) { return canStart(context) ? null : describeFailure(context); }

    public static final class Type implements RequirementType {
        @Override public String requiresModid() { return "extrautilitiesrebirth"; }
        @Override public Requirement createRequirement(IOType io, JsonObject json) {
            if (io != IOType.INPUT) throw new JsonParseException("rainbow is an input condition, not an energy output");
            if (json.has("amount") || json.has("power")) throw new JsonParseException("rainbow is a condition without amount/power");
            return new RequirementRainbow();
        }
    }
}
