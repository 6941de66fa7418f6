/*
 * Keeps each configured tank full of its fluid from the ME network and empties every other tank
 * into it. In each grid pass, doBusWork first returns foreign fluid or surplus above capacity,
 * then extracts the configured fluid to fill up, marking the tank clean only when both steps
 * finish. The configuration is saved with the tanks and can be copied between buses through
 * downloadSettings and uploadSettings.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.storage.MEStorage;

import garsavel.modularmachinery.common.machine.IOType;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/**
 * Input bus that keeps each configured tank filled to capacity from the ME network and pushes
 * anything else (unconfigured tanks, another fluid, more than the capacity) back into it.
 */
public class MEFluidInputBus extends MEFluidBus implements SettingsTransfer {
    public static final String CONFIG_TAG_KEY = "fluidConfig";

    /**
     * Never null after construction; EMPTY means unconfigured.
     */
    private final FluidStack[] configured = new FluidStack[TANKS];

    public MEFluidInputBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        Arrays.fill(configured, FluidStack.EMPTY);
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    /** Only the fluid and its NBT are kept (amount 1); null or empty clears the tank's configuration. */
    public void setConfiguredFluid(int tank, FluidStack fluid) {
        if (tank < 0 || tank >= TANKS) return;
        configured[tank] = fluid == null || fluid.isEmpty() ? FluidStack.EMPTY : new FluidStack(fluid, 1);
        // Queues the tank so the next pass brings its contents in line.
        markSlotDirty(tank);
        m_6596_();
    }

    public FluidStack getConfiguredFluid(int tank) {
        // A copy, so callers cannot change the configuration.
        return tank >= 0 && tank < TANKS ? configured[tank].copy() : FluidStack.EMPTY;
    }

    @Override
    protected void doBusWork(int[] workingSlots) {
        MEStorage network = getNetworkStorage();
        if (network == null) {
            // Without a network every due tank fails, so its retries back off.
            for (int si : workingSlots) markSlotFailed(si);
            return;
        }
        IActionSource source = getActionSource();
        for (int si : workingSlots) {
            FluidTank tank = tankAt(si);
            if (tank == null) continue;
            FluidStack wanted = configured[si];
            FluidStack held = tank.getFluid();
            // Worked numbers with capacity 8000: a configured water tank holding 9000 water
            // returns 1000; one holding 500 lava returns all 500; an unconfigured tank holding 300
            // water returns 300.
            int floor = wanted.isEmpty() ? 0 : capacity();
            boolean foreign = !held.isEmpty() && (wanted.isEmpty() || !held.isFluidEqual(wanted));
            int excess = foreign ? held.getAmount() : held.getAmount() - floor;
            if (excess > 0) {
                long accepted = network.insert(AEFluidKey.of(held), excess, Actionable.MODULATE, source);
                // Clamps the network's long answer to 0..excess before draining that much.
                int returned = (int) Math.max(0, Math.min(excess, accepted));
                if (returned > 0) tank.drain(returned, IFluidHandler.FluidAction.EXECUTE);
                // Fluid the network refused keeps the tank from taking the configured one.
                if (returned < excess) {
                    markSlotFailed(si);
                    continue;
                }
            }
            // Read again after the drain, which may have emptied the tank.
            int stored = tank.getFluid().isEmpty() ? 0 : tank.getFluidAmount();
            if (stored < floor) {
                long drawn = network.extract(AEFluidKey.of(wanted), floor - stored, Actionable.MODULATE, source);
                // Example: stored 6000, network gives 1500, so the tank holds 7500 and fails
                // below. This set queues nothing, as the queue ignores changes during a pass.
                if (drawn > 0) tank.setFluid(new FluidStack(wanted, stored + (int) Math.min(drawn, floor - stored)));
                if (tank.getFluidAmount() < floor) {
                    markSlotFailed(si);
                    continue;
                }
            }
            // Unconfigured tanks reach here once empty, since a floor of 0 is never above stored.
            markSlotClean(si);
        }
    }

    @Override
    public CompoundTag downloadSettings() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // All nine entries are written, empty ones included, so an upload also clears.
        for (FluidStack fluid : configured) list.add(fluid.writeToNBT(new CompoundTag()));
        tag.m_128365_(CONFIG_TAG_KEY, list);
        return tag;
    }

    /** Tanks past the end of a shorter list are cleared; a tag without the list changes nothing. */
    @Override
    public void uploadSettings(CompoundTag settings) {
        // A null tag also changes nothing.
        if (settings == null || !settings.m_128425_(CONFIG_TAG_KEY, 9)) return;
        ListTag list = settings.m_128437_(CONFIG_TAG_KEY, 10);
        // Each goes through setConfiguredFluid, so amounts drop to 1 and every tank is queued.
        for (int i = 0; i < TANKS; i++) setConfiguredFluid(i, i < list.size() ? FluidStack.loadFluidStackFromNBT(list.m_128728_(i)) : FluidStack.EMPTY);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128391_(downloadSettings());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Runs after the tanks are loaded; the queued tanks are checked against the loaded
        // configuration on the first pass.
        uploadSettings(tag);
    }
}
