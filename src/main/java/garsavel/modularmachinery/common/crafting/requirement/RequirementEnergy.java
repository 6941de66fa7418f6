/*
 * Checks and sizes an energy requirement that either draws from stored energy (input) or needs
 * free capacity (output). It sums the Forge energy capabilities of the components picked by the
 * selector tag and the direction. canStart checks one tick's cost. getMaxParallelism turns the
 * same totals into a count of parallel copies. Once parallelizeUnaffected is on, parallelism stays
 * at 1.
 */
package garsavel.modularmachinery.common.crafting.requirement;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.List;

import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/** Requires a minimum of stored energy (input) or free capacity (output). */
public final class RequirementEnergy extends SelectorRequirement implements Requirement.Parallelizable {

    private final IOType ioType;
    private final int energyPerTick;

    public RequirementEnergy(IOType ioType, int energyPerTick) {
        this.ioType = ioType;
        this.energyPerTick = energyPerTick;
    }

    @Override
    public IOType getIOType() {
        return ioType;
    }

    public int getEnergyPerTick() {
        return energyPerTick;
    }

    /**
     * Widened to long before multiplying, so 50,000 FE/tick over 100,000 ticks gives 5,000,000,000
     * instead of wrapping.
     */
    public long getTotalEnergy(int recipeTime) {
        return (long) energyPerTick * recipeTime;
    }

    private int parallelism = 1;

    private boolean parallelizeUnaffected = false;

    @Override
    public int getMaxParallelism(MachineContext ctx, int limit, java.util.List<Requirement> sibling) {
        // Parallel copies are found by integer division of available energy by the per-tick cost.
        // Example: input with 10,000 FE stored at 300 FE/tick gives 33 copies. Output with 50,000
        // capacity and 20,000 stored leaves 30,000 free, so 100 copies, each capped at limit. A
        // zero or negative per-tick cost never restricts, and unaffected requirements are
        // all-or-nothing on canStart.
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) return limit;
        if (parallelizeUnaffected) return canStart(ctx) ? limit : 0;
        if (energyPerTick <= 0) return limit;
        long have = totalStored(ctx, ioType);
        long avail = ioType == IOType.OUTPUT
                ? totalCapacity(ctx, IOType.OUTPUT) - have
                : have;
        if (avail <= 0) return 0;
        long cap = avail / energyPerTick;
        return (int) Math.min(limit, cap);
    }

    @Override
    public int getParallelism() {
        return parallelism;
    }

    /**
     * Ignored while parallelizeUnaffected is set, so such a requirement keeps parallelism 1.
     */
    @Override
    public void setParallelism(int parallelism) {
        if (!parallelizeUnaffected) {
            this.parallelism = parallelism;
        }
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return parallelizeUnaffected;
    }

    @Override
    public void setParallelizeUnaffected(boolean unaffected) {
        this.parallelizeUnaffected = unaffected;
        // Turning the flag on resets parallelism to 1; turning it off leaves parallelism at 1
        // until setParallelism is called again.
        if (parallelizeUnaffected) this.parallelism = 1;
    }

    @Override
    public boolean canStart(MachineContext ctx) {
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) return true;
        long stored = totalStored(ctx, ioType);
        if (ioType == IOType.OUTPUT) {
            long free = totalCapacity(ctx, IOType.OUTPUT) - stored;
            return free >= energyPerTick;
        }
        // Gate on one tick's cost, not the whole-recipe total.
        return stored >= energyPerTick;
    }

    /**
     * Sums into a long so that many storages near Integer.MAX_VALUE cannot overflow the total;
     * with no matching components both totals are 0.
     */
    private long totalStored(MachineContext ctx, IOType type) {
        long total = 0;
        for (IEnergyStorage es : ctx.forSelector(getSelectorTag()).capabilities(ForgeCapabilities.ENERGY,
                type == IOType.INPUT ? MachineContext.ComponentKind.INPUT : MachineContext.ComponentKind.OUTPUT)) {
            total += es.getEnergyStored();
        }
        return total;
    }

    private long totalCapacity(MachineContext ctx, IOType type) {
        long total = 0;
        for (IEnergyStorage es : ctx.forSelector(getSelectorTag()).capabilities(ForgeCapabilities.ENERGY,
                type == IOType.INPUT ? MachineContext.ComponentKind.INPUT : MachineContext.ComponentKind.OUTPUT)) {
            total += es.getMaxEnergyStored();
        }
        return total;
    }

    @Override
    public String describe() {
        return energyPerTick + " FE/tick (" + ioType + ")";
    }

    @Override
    public String typeId() {
        return "modularmachinery:energy";
    }

    @Override
    public Requirement scaled(float mult, int op, IOType orNull, boolean multiplyChance) {
        if (orNull != null && orNull != ioType) return this;
        // The scaled cost is rounded and clamped at 0. The new instance is passed through
        // copySelectorTo.
        int newEnergy = Math.max(0, Math.round(Requirement.apply(energyPerTick, mult, op)));
        return copySelectorTo(new RequirementEnergy(ioType, newEnergy));
    }
}
