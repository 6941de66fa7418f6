/*
 * A per-tick requirement that plans one tick's IO across the recipe's requirements and duration,
 * returning a plan that also carries a failure string.
 */
package garsavel.modularmachinery.common.crafting;

import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.List;

public interface TickBatchRequirement extends Requirement.PerTick {

    interface TickPlan extends BatchIORequirement.Plan {
        String failure();
    }

    TickPlan planTick(MachineContext context, List<Requirement> requirements, int duration);
}
