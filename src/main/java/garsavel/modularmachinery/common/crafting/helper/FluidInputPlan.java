package garsavel.modularmachinery.common.crafting.helper;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineSelfTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Dry-run planner for every fluid input of a run. Demands are reserved per tank, in list order,
 * so two requirements never both count the same fluid; a demand may be spread over several tanks
 * of its selector group's input components. Nothing is drained until {@link #execute()}, which
 * checks every tank first and then drains exactly the plan.
 */
public final class FluidInputPlan implements BatchIORequirement.Plan {

    /** One planned draw: how much of the requirement's fluid to take from one handler. */
    private record Transfer(IFluidHandler handler, FluidStack fluid, RequirementFluid requirement, int amount) {
    }

    private final List<Transfer> transfers = new ArrayList<>();
    private String failure;

    private FluidInputPlan() {
    }

    /** Whether the list holds any fluid input. */
    public static boolean required(List<Requirement> requirements) {
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementFluid fluid && fluid.getIOType() == IOType.INPUT) return true;
        }
        return false;
    }

    public static FluidInputPlan plan(MachineContext context, List<Requirement> requirements, int parallelism) {
        FluidInputPlan plan = new FluidInputPlan();
        IdentityHashMap<IFluidHandler, Map<Integer, Integer>> reserved = new IdentityHashMap<>();
        for (Requirement requirement : requirements) {
            if (!(requirement instanceof RequirementFluid fluid) || fluid.getIOType() != IOType.INPUT) continue;
            if (!fluid.isResolvable()) {
                plan.failure = "craftcheck.failure.fluid.input";
                return plan;
            }
            long remaining = (long) fluid.getAmount() * (fluid.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
            for (IFluidHandler handler : context.forSelector(fluid.getSelectorTag()).internalFluidInputs()) {
                Map<Integer, Integer> taken = reserved.computeIfAbsent(handler, ignored -> new HashMap<>());
                for (int tank = 0; tank < handler.getTanks() && remaining > 0; tank++) {
                    FluidStack held = handler.getFluidInTank(tank);
                    if (!fluid.matches(held)) continue;
                    int moved = (int) Math.min(remaining, Math.max(0, held.getAmount() - taken.getOrDefault(tank, 0)));
                    if (moved > 0) {
                        plan.transfers.add(new Transfer(handler, held.copy(), fluid, moved));
                        taken.merge(tank, moved, Integer::sum);
                        remaining -= moved;
                    }
                }
                if (remaining <= 0) break;
            }
            if (remaining > 0) {
                plan.failure = "craftcheck.failure.fluid.input";
                return plan;
            }
        }
        return plan;
    }

    @Override
    public boolean valid() {
        return failure == null;
    }

    public String failure() {
        return failure;
    }

    /**
     * An input with a chance below 1 is rolled once (and always taken during the self-test); a
     * missed roll takes nothing of it.
     */
    private static boolean roll(RequirementFluid fluid) {
        if (fluid.isGuaranteed()) return true;
        return fluid.getChance() > 0F && (MachineSelfTest.isEnabled()
                || ThreadLocalRandom.current().nextFloat() < fluid.getChance());
    }

    @Override
    public boolean execute() {
        if (!valid()) return false;
        IdentityHashMap<RequirementFluid, Boolean> outcomes = new IdentityHashMap<>();
        List<Transfer> due = new ArrayList<>();
        // Totals per handler and fluid, checked against what the handler holds now.
        IdentityHashMap<IFluidHandler, List<FluidStack>> totals = new IdentityHashMap<>();
        for (Transfer transfer : transfers) {
            if (!outcomes.computeIfAbsent(transfer.requirement(), FluidInputPlan::roll)) continue;
            due.add(transfer);
            List<FluidStack> sums = totals.computeIfAbsent(transfer.handler(), ignored -> new ArrayList<>());
            FluidStack sum = sums.stream().filter(s -> s.isFluidEqual(transfer.fluid())).findFirst().orElse(null);
            if (sum == null) sums.add(new FluidStack(transfer.fluid(), transfer.amount()));
            else sum.setAmount(sum.getAmount() + transfer.amount());
        }
        for (Map.Entry<IFluidHandler, List<FluidStack>> entry : totals.entrySet()) {
            for (FluidStack sum : entry.getValue()) {
                long held = 0;
                for (int tank = 0; tank < entry.getKey().getTanks(); tank++) {
                    FluidStack stored = entry.getKey().getFluidInTank(tank);
                    if (stored.isFluidEqual(sum)) held += stored.getAmount();
                }
                if (held < sum.getAmount()) return false;
            }
        }
        for (Transfer transfer : due) {
            int left = transfer.amount();
            while (left > 0) {
                int drained = transfer.handler().drain(new FluidStack(transfer.fluid(), left), IFluidHandler.FluidAction.EXECUTE).getAmount();
                if (drained <= 0) return false;
                left -= drained;
            }
        }
        return true;
    }
}
