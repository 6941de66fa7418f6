/*
 * Turns per-tick gas rates into plain gas requirements with chance 1 and plans one tick of them
 * with GasIOPlan, inputs first and then outputs. Non-gas requirements in the list are ignored. The
 * Plan record always carries both sides, so callers can check and execute it the same way whatever
 * happened.
 */
package garsavel.modularmachinery.integration.mekanism;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans gas_pertick requirements for one tick by converting them into plain gas requirements
 * and running them through the gas IO planner.
 */
public final class GasTickIO {

    /**
     * failure holds the first failure found, or null. input and output are never null, even when a
     * side was not planned.
     */
    public record Plan(String failure, GasIOPlan input, GasIOPlan output) {
        public boolean valid() {
            return failure == null;
        }

        public boolean execute() {
            // Short-circuits in order, so outputs are only executed after inputs have executed and
            // returned true.
            return valid() && input.execute() && output.execute();
        }
    }

    private GasTickIO() {
    }

    /**
     * multiplier is passed as the parallelism to both sides. Each converted requirement keeps its
     * own parallelize-unaffected setting.
     */
    public static Plan plan(MachineContext context, List<Requirement> requirements, int multiplier) {
        List<Requirement> scalarized = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementGasPerTick perTick) {
                // The selector tag and parallelize flag are copied so the converted requirement
                // uses the same hatches and scaling as the rate.
                RequirementGas gas = new RequirementGas(
                        perTick.getIOType(), perTick.getRawId(), perTick.getAmount(), 1f);
                gas.setSelectorTag(perTick.getSelectorTag());
                gas.setParallelizeUnaffected(perTick.isParallelizeUnaffected());
                scalarized.add(gas);
            }
        }
        // With no per-tick gas, both sides are empty plans. These are valid and execute to true
        // without touching any hatch.
        if (scalarized.isEmpty()) {
            return new Plan(null,
                               GasIOPlan.inputs(context, List.of(), multiplier),
                               GasIOPlan.outputs(context, List.of(), multiplier));
        }
        List<Requirement> inputs = scalarized.stream()
                .filter(r -> r.getIOType() == IOType.INPUT).toList();
        List<Requirement> outputs = scalarized.stream()
                .filter(r -> r.getIOType() == IOType.OUTPUT).toList();
        // Only gas requirements reach the planners, so the fluid output pre-pass in GasIOPlan has
        // nothing to check here.
        GasIOPlan in = GasIOPlan.inputs(context, inputs, multiplier);
        if (!in.valid()) {
            // If inputs fail, outputs are not planned and an empty output plan stands in.
            return new Plan(in.failure(), in, GasIOPlan.outputs(context, List.of(), multiplier));
        }
        // Outputs are planned even when nothing was planned for inputs, and their failure text is
        // the one reported.
        GasIOPlan out = GasIOPlan.outputs(context, outputs, multiplier);
        if (!out.valid()) {
            return new Plan(out.failure(), in, out);
        }
        return new Plan(null, in, out);
    }
}
