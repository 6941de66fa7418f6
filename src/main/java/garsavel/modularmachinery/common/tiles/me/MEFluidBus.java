/*
 * Connects a machine's fluid side to an ME network through nine tanks that the grid revisits on
 * its own tick schedule. Any change to a tank queues it in the shared SlotQueue, whose pass hands
 * the due tank indexes to the subclass's doBusWork. The subclass answers per tank with
 * markSlotClean or markSlotFailed, which update the failureCounter array the queue reads for
 * back-off. Card changes rerun updateCapacity, which resizes every tank and queues it again.
 * Loading reads the upgrades before the tanks, so capacity is set before fluid.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.storage.MEStorage;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.core.definitions.AEItems;

import garsavel.modularmachinery.common.tiles.base.BreakInventoryProvider;
import garsavel.modularmachinery.common.tiles.base.MEMachineComponent;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the ME fluid buses: nine tanks between a machine and an ME network, 8000 mB each, times
 * four per installed capacity card (up to five). The machine sees all nine tanks as one fluid
 * handler; the upgrade cards are no recipe input and drop when the block breaks.
 */
public abstract class MEFluidBus extends MEMachineComponent implements IGridTickable, IUpgradeableObject, BreakInventoryProvider {
    public static final int TANKS = 9;
    public static final int DEFAULT_CAPACITY = 8000;

    private final FluidTank[] tanks = new FluidTank[TANKS];
    private final IUpgradeInventory upgrades;
    private int capacity = DEFAULT_CAPACITY;
    /**
     * Same array the queue reads for back-off spacing, so it must stay the one instance handed to
     * the queue below.
     */
    private final int[] failureCounter = new int[TANKS];
    /**
     * The queue locks on this bus, the same monitor the synchronized failure methods here use.
     */
    private final MEItemBus.SlotQueue queue = new MEItemBus.SlotQueue(this, failureCounter);
    private final IFluidHandler handler = new BusFluidHandler();
    /**
     * Not final because reviveCaps replaces it after invalidateCaps has ended the old one.
     */
    private LazyOptional<IFluidHandler> fluidCapability = LazyOptional.of(() -> handler);

    protected MEFluidBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        for (int i = 0; i < TANKS; i++) {
            final int slot = i;
            tanks[i] = new FluidTank(DEFAULT_CAPACITY) {
                @Override
                protected void onContentsChanged() {
                    // Queues the tank for the next pass; changes the bus makes during its own pass
                    // are ignored by the queue.
                    markSlotDirty(slot);
                    m_6596_();
                }

                @Override
                public void setFluid(FluidStack stack) {
                    // Calling onContentsChanged here makes direct sets, as on load or by the input
                    // bus, queue the tank too.
                    super.setFluid(stack);
                    onContentsChanged();
                }
            };
        }
        // Five card slots; each change to them recomputes the capacity and calls m_6596_.
        upgrades = UpgradeInventories.forMachine(m_58900_().m_60734_().m_5456_(), 5, () -> {
            updateCapacity();
            m_6596_();
        });
        // Registers the grid tick service that makes the grid call getTickingRequest and
        // tickingRequest.
        getMainNode().addService(IGridTickable.class, this);
    }

    @Nullable
    public FluidTank tankAt(int index) {
        // Null outside 0 to 8, so callers must check.
        return index >= 0 && index < TANKS ? tanks[index] : null;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    @Override
    public IItemHandler getBreakInventory() {
        return upgrades.toItemHandler();
    }

    /** 8000 mB times 4 per capacity card, at most five cards. Stored fluid is never cut down; every tank is worked on again. */
    private void updateCapacity() {
        // Counts zero cards while upgrades is still unassigned; any cards beyond five are ignored.
        int cards = upgrades == null ? 0 : Math.min(5, upgrades.getInstalledUpgrades(AEItems.CAPACITY_CARD));
        // Worked numbers: one card gives 8000 << 2 = 32000 mB, five give 8000 << 10 = 8192000 mB;
        // the shift is done in long and capped at Integer.MAX_VALUE.
        capacity = (int) Math.min(Integer.MAX_VALUE, (long) DEFAULT_CAPACITY << (cards * 2));
        for (int i = 0; i < TANKS; i++) {
            tanks[i].setCapacity(capacity);
            // Queuing every tank lets the subclass measure each against the new capacity.
            markSlotDirty(i);
        }
    }

    @Nullable
    protected MEStorage getNetworkStorage() {
        return MEItemBus.networkStorage(getMainNode());
    }

    protected IActionSource getActionSource() {
        return IActionSource.ofMachine(this);
    }

    protected void markSlotDirty(int slot) {
        queue.markDirty(slot);
    }

    /** Each failure in a row delays the next retry by one more pass, up to ten. */
    protected synchronized void markSlotFailed(int slot) {
        // Example: a tank failing three times in a row has counter 3 and is retried on passes
        // divisible by 4; from ten failures on, every 11th pass.
        failureCounter[slot] = Math.min(10, failureCounter[slot] + 1);
        queue.markFailed(slot);
    }

    protected synchronized void markSlotClean(int slot) {
        // Also counts as progress for this pass, so the grid ticks the bus faster.
        failureCounter[slot] = 0;
        queue.markClean(slot);
    }

    protected synchronized void clearSlotFailure(int slot) {
        // The tank stays in the queue's failed set, so with a counter of 0 it is due on the very
        // next pass.
        failureCounter[slot] = 0;
    }

    /**
     * Receives ascending tank indexes. A slot it marks neither clean nor failed stays dirty and
     * comes back next pass.
     */
    protected abstract void doBusWork(int[] workingSlots);

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        // Ticks between every 5 and every 100 game ticks, starting awake.
        return new TickingRequest(5, 100, false, true);
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        // FASTER if any tank was marked clean in this pass, else SLOWER, so an idle or stuck bus
        // drifts toward the slow end.
        return queue.pass(this::doBusWork);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return capability == ForgeCapabilities.FLUID_HANDLER ? fluidCapability.cast() : super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        fluidCapability = LazyOptional.of(() -> handler);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        upgrades.writeToNBT(tag, "upgrades");
        ListTag list = new ListTag();
        // One compound per tank, in tank order; loading relies on that order.
        for (FluidTank tank : tanks) list.add(tank.writeToNBT(new CompoundTag()));
        tag.m_128365_("tanks", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        upgrades.readFromNBT(tag, "upgrades");
        // Sets the card-based capacity before the tanks get their fluid.
        updateCapacity();
        ListTag list = tag.m_128437_("tanks", 10);
        // Tanks past the end of a shorter list are emptied; each set also queues the tank.
        for (int i = 0; i < TANKS; i++) tanks[i].setFluid(i < list.size() ? FluidStack.loadFluidStackFromNBT(list.m_128728_(i)) : FluidStack.EMPTY);
    }

    /**
     * All nine tanks as one handler. Fills go to tanks of the same fluid first, then to empty ones.
     * A drain keeps to one fluid identity (fluid and NBT): the one asked for, or else the first
     * non-empty tank's, and takes it from every tank holding exactly that.
     */
    private final class BusFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return TANKS;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return tank >= 0 && tank < TANKS ? tanks[tank].getFluid() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return capacity;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // Any fluid is accepted in any tank.
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource == null || resource.isEmpty()) return 0;
            int filled = 0;
            // Pass 0 tops up tanks already holding the fluid, pass 1 uses empty ones. Example:
            // tank 0 holds 7000 of 8000 water, the rest are empty; filling 5000 water puts 1000 in
            // tank 0, then 4000 in tank 1. A tank holding fluid is never empty in pass 1, so each
            // tank is filled at most once per call and SIMULATE reports the same total as EXECUTE.
            for (int pass = 0; pass < 2 && filled < resource.getAmount(); pass++) {
                for (FluidTank tank : tanks) {
                    if (filled >= resource.getAmount()) break;
                    boolean match = pass == 0 ? tank.getFluid().isFluidEqual(resource) : tank.isEmpty();
                    if (!match) continue;
                    // Keeps the resource's fluid and NBT, asking only for what is still missing.
                    filled += Math.max(0, tank.fill(new FluidStack(resource, resource.getAmount() - filled), action));
                }
            }
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return resource == null || resource.isEmpty() ? FluidStack.EMPTY : drainMatching(resource, resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (maxDrain <= 0) return FluidStack.EMPTY;
            for (FluidTank tank : tanks) {
                // Example: tanks 0 and 3 hold 1000 lava each, tank 1 water; drain(1500) takes 1000
                // from tank 0 and 500 from tank 3, leaving the water alone.
                if (!tank.isEmpty()) return drainMatching(tank.getFluid(), maxDrain, action);
            }
            return FluidStack.EMPTY;
        }

        private FluidStack drainMatching(FluidStack identity, int amount, FluidAction action) {
            // Copied first because identity can be the first tank's own stack, which draining that
            // tank changes.
            FluidStack kind = identity.copy();
            int drained = 0;
            for (FluidTank tank : tanks) {
                if (drained >= amount) break;
                if (tank.getFluid().isFluidEqual(kind)) drained += tank.drain(amount - drained, action).getAmount();
            }
            // The result carries the matched fluid and NBT with the total taken from all tanks.
            return drained <= 0 ? FluidStack.EMPTY : new FluidStack(kind, drained);
        }
    }
}
