/*
 * Applies a wrapped fluid requirement on every tick instead of once per recipe. Each tick, the
 * per-tick requirement and its copy count go to FluidTickIO, which plans and then performs the
 * transfer. Parallelism state is read from and written to the wrapped fluid. canFinish and canEmit
 * always pass, because transfers are checked per tick in doIOTick.
 */
package garsavel.modularmachinery.common.crafting.requirement;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.crafting.helper.FluidTickIO;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.List;

public final class RequirementFluidPerTick extends SelectorRequirement
        implements Requirement.Parallelizable, Requirement.PerTick {
    private final RequirementFluid fluid;

    public RequirementFluidPerTick(RequirementFluid fluid) {
        this.fluid = fluid;
    }

    public RequirementFluid fluid() {
        return fluid;
    }

    @Override
    public IOType getIOType() {
        return fluid.getIOType();
    }

    @Override
    public String typeId() {
        return "modularmachinery:fluid_pertick";
    }

    @Override
    public String describe() {
        return fluid.describe() + "/tick";
    }

    @Override
    public boolean canStart(MachineContext context) {
        // Feasible when a one-copy plan for this requirement alone reports no failure key.
        return FluidTickIO.plan(context, List.of(this), 1).failure() == null;
    }

    @Override
    public boolean canFinish(MachineContext context) {
        return true;
    }

    @Override
    public boolean canEmit(MachineContext context, int copies) {
        return true;
    }

    @Override
    public boolean isBatchPerTick() {
        return true;
    }

    @Override
    public String doIOTick(MachineContext context, int copies) {
        // Returns null on success. Otherwise it returns the plan's failure key, or a
        // direction-specific key when a plan that passed then fails to execute.
        FluidTickIO.Plan plan = FluidTickIO.plan(context, List.of(this), copies);
        if (plan.failure() != null) return plan.failure();
        if (plan.execute()) return null;
        return getIOType() == IOType.INPUT ? "craftcheck.failure.fluid.input"
                : "craftcheck.failure.fluid.output.space";
    }

    @Override
    public int getParallelism() {
        return fluid.getParallelism();
    }

    @Override
    public void setParallelism(int parallelism) {
        fluid.setParallelism(parallelism);
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return fluid.isParallelizeUnaffected();
    }

    @Override
    public void setParallelizeUnaffected(boolean unaffected) {
        fluid.setParallelizeUnaffected(unaffected);
    }

    @Override
    public int getMaxParallelism(MachineContext context, int limit, List<Requirement> siblings) {
        // Binary-searches the largest copy count in [0, limit] whose joint plan with all siblings
        // has no failure, rounding mid up so the loop ends.
        List<Requirement> relevant = new ArrayList<>(siblings == null ? List.of() : siblings);
        if (!relevant.contains(this)) relevant.add(this);
        int low = 0;
        int high = Math.max(0, limit);
        while (low < high) {
            int middle = low + (int) ((((long) high) - low + 1L) / 2L);
            if (FluidTickIO.plan(context, relevant, middle).failure() == null) low = middle;
            else high = middle - 1;
        }
        return low;
    }

    @Override
    public Requirement scaled(float multiplier, int operation, IOType orNull, boolean scaleChance) {
        // Chance scaling and requests for the other IO direction leave this unchanged. Only the
        // wrapped amount is scaled. The unaffected flag is copied before parallelism, because with
        // the flag set, setParallelism is ignored and the requirement stays at 1.
        if (scaleChance || orNull != null && orNull != getIOType()) return this;
        RequirementFluidPerTick scaled = new RequirementFluidPerTick(
                (RequirementFluid) fluid.scaled(multiplier, operation, orNull, false));
        scaled.setParallelizeUnaffected(isParallelizeUnaffected());
        scaled.setParallelism(getParallelism());
        return copySelectorTo(scaled);
    }
}
