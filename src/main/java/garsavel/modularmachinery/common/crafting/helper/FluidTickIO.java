/*
 * plan splits a tick's per-tick fluid requirements into inputs and outputs. It returns the input
 * plan's failure key when the inputs fail. Otherwise it checks each output's room with one
 * reservation map, so outputs that share a tank cannot claim the same space. Plan.execute then
 * drains the planned inputs before it fills the outputs.
 */
package garsavel.modularmachinery.common.crafting.helper;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Plans the fluid_pertick requirements of one tick by turning them into chance-1 fluid
 * requirements: inputs through {@link FluidInputPlan}, outputs against the output tanks' room
 * with shared reservations. Planning moves nothing.
 */
public final class FluidTickIO {

    /** The planned outputs of one tick. */
    public record Outputs(MachineContext context, List<RequirementFluid> fluids, int multiplier) {
        public boolean execute() {
            for (RequirementFluid fluid : fluids) {
                // This scales the amount the same way as the room check in plan: 100 mB with
                // multiplier 4 fills 400 mB, or 100 mB when the fluid is parallelize-unaffected.
                int required = fluid.getAmount() * (fluid.isParallelizeUnaffected() ? 1 : multiplier);
                int placed = 0;
                for (IFluidHandler handler : context.forSelector(fluid.getSelectorTag()).internalFluidOutputs()) {
                    // Each handler is offered only what earlier handlers in the selector group did
                    // not accept.
                    placed += handler.fill(fluid.asStack(required - placed), IFluidHandler.FluidAction.EXECUTE);
                    if (placed >= required) break;
                }
                if (placed < required) return false;
            }
            return true;
        }
    }

    public record Plan(String failure, FluidInputPlan input, Outputs output) {
        public boolean valid() {
            return failure == null;
        }

        /** Inputs first; outputs only when the inputs were taken. */
        public boolean execute() {
            return valid() && input.execute() && output.execute();
        }
    }

    private FluidTickIO() {
    }

    public static Plan plan(MachineContext context, List<Requirement> requirements, int multiplier) {
        List<Requirement> inputs = new ArrayList<>();
        List<RequirementFluid> outputs = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (!(requirement instanceof RequirementFluidPerTick perTick)) continue;
            RequirementFluid source = perTick.fluid();
            // Built with chance 1F; the selector tag and the parallelize flag come from the
            // per-tick wrapper, not from the wrapped fluid.
            RequirementFluid fluid = new RequirementFluid(source.getIOType(), source.getRawId(), source.getAmount(), 1F)
                    .withNbt(source.getNbt());
            fluid.setSelectorTag(perTick.getSelectorTag());
            fluid.setParallelizeUnaffected(perTick.isParallelizeUnaffected());
            if (fluid.getIOType() == IOType.INPUT) inputs.add(fluid);
            else outputs.add(fluid);
        }
        FluidInputPlan in = FluidInputPlan.plan(context, inputs, multiplier);
        // Built before any check so that every returned Plan, even a failed one, has an Outputs;
        // the multiplier is clamped to at least 1.
        Outputs out = new Outputs(context, outputs, Math.max(1, multiplier));
        if (!in.valid()) return new Plan(in.failure(), in, out);
        IdentityHashMap<IFluidHandler, Map<Integer, FluidStack>> reserved = new IdentityHashMap<>();
        for (RequirementFluid fluid : outputs) {
            // Computed as a long so that amount times multiplier cannot wrap; anything above
            // Integer.MAX_VALUE is reported as missing output space.
            long amount = (long) fluid.getAmount() * (fluid.isParallelizeUnaffected() ? 1 : Math.max(1, multiplier));
            // Zero or negative amounts need no room and are skipped.
            if (amount <= 0) continue;
            if (!fluid.isResolvable() || amount > Integer.MAX_VALUE
                    || RequirementFluid.outputRoomFor(context.forSelector(fluid.getSelectorTag()),
                    fluid.asStack((int) amount), (int) amount, reserved) < amount) {
                // The first output that does not fit ends planning with this key.
                return new Plan("craftcheck.failure.fluid.output.space", in, out);
            }
        }
        return new Plan(null, in, out);
    }
}
