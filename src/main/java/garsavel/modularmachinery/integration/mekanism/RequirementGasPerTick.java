/*
 * Per-tick gas requirement that wraps a RequirementGas with chance fixed at 1 and forwards the id,
 * amount and parallel state to it. Each machine tick, doIOTick plans and executes a transfer
 * through GasTickIO at the current parallelism. Only canStart checks ahead of time (one copy).
 * Finish and emit checks always pass because every tick checks its own transfer.
 */
package garsavel.modularmachinery.integration.mekanism;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.chemical.gas.GasStack;

public final class RequirementGasPerTick extends SelectorRequirement
        implements Requirement.Parallelizable, Requirement.PerTick {
    /**
     * The wrapped requirement owns the parallel state, and gas() returns it directly, so changes
     * made through either object are shared.
     */
    private final RequirementGas gas;

    public RequirementGasPerTick(IOType io, String rawId, long amount) {
        // Chance is fixed at 1 so per-tick transfers never roll.
        this.gas = new RequirementGas(io, rawId, amount, 1F);
    }

    /**
     * The given instance is wrapped as is, not copied.
     */
    public RequirementGasPerTick(RequirementGas gas) {
        this.gas = gas;
    }

    public RequirementGas gas() {
        return gas;
    }

    public String getRawId() {
        return gas.getRawId();
    }

    public int getAmount() {
        return gas.getAmount();
    }

    public GasStack asStack() {
        return gas.asStack();
    }

    public boolean isResolvable() {
        return gas.isResolvable();
    }

    @Override
    public IOType getIOType() {
        return gas.getIOType();
    }

    @Override
    public String typeId() {
        return "modularmachinery:gas_pertick";
    }

    @Override
    public String describe() {
        return gas.describe() + "/tick";
    }

    @Override
    public boolean canStart(MachineContext context) {
        return GasTickIO.plan(context, List.of(this), 1).valid();
    }

    @Override
    public boolean canFinish(MachineContext context) {
        return true;
    }

    @Override
    public boolean canEmit(MachineContext context, int parallelism) {
        return true;
    }

    @Override
    public boolean isBatchPerTick() {
        return true;
    }

    @Override
    public String doIOTick(MachineContext context, int parallelism) {
        // Returns null on success. An invalid plan reports its own failure key, and a plan that
        // fails while executing falls back to the input or output key for this direction.
        GasTickIO.Plan plan = GasTickIO.plan(context, List.of(this), parallelism);
        if (!plan.valid()) {
            return plan.failure();
        }
        return plan.execute()
                ? null
                : getIOType() == IOType.INPUT
                        ? "craftcheck.failure.gas.input"
                        : "craftcheck.failure.gas.output.space";
    }

    @Override
    public int getParallelism() {
        return gas.getParallelism();
    }

    @Override
    public void setParallelism(int value) {
        gas.setParallelism(value);
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return gas.isParallelizeUnaffected();
    }

    @Override
    public void setParallelizeUnaffected(boolean value) {
        gas.setParallelizeUnaffected(value);
    }

    @Override
    public int getMaxParallelism(MachineContext context, int max, List<Requirement> siblings) {
        // Same upward-rounding binary search as RequirementGas, but tested against one tick's
        // GasTickIO plan, so the limit reflects per-tick demand.
        ArrayList<Requirement> all = new ArrayList<>(siblings == null ? List.of() : siblings);
        if (!all.contains(this)) {
            all.add(this);
        }
        int low = 0;
        int high = Math.max(0, max);
        while (low < high) {
            int mid = low + (int) (((long) high - low + 1L) / 2L);
            if (GasTickIO.plan(context, all, mid).valid()) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    @Override
    public Requirement scaled(float value, int operation, IOType io, boolean chance) {
        // Chance scaling is ignored because the chance is always 1, and a request for the other
        // direction returns this instance.
        if (chance || (io != null && io != getIOType())) {
            return this;
        }
        // The cast holds because RequirementGas.scaled returns either the same instance or a new
        // RequirementGas.
        RequirementGas scaled = (RequirementGas) gas.scaled(value, operation, io, false);
        RequirementGasPerTick result = new RequirementGasPerTick(scaled);
        // The flag is copied before the parallelism, so a wrapper with the flag set keeps
        // parallelism 1.
        result.setParallelizeUnaffected(isParallelizeUnaffected());
        result.setParallelism(getParallelism());
        return copySelectorTo(result);
    }
}
