package garsavel.modularmachinery.common.tiles.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.storage.IStorageService;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.storage.MEStorage;

import garsavel.modularmachinery.common.tiles.base.BreakInventoryProvider;
import garsavel.modularmachinery.common.tiles.base.MEMachineComponent;

import java.util.BitSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the ME item buses: a slot inventory between a machine and an ME network. The grid ticks
 * the bus; each tick hands doBusWork the slots that changed since the last pass, plus the failed
 * slots whose back-off (one pass per failureCounter step) has run out.
 */
public abstract class MEItemBus extends MEMachineComponent implements IGridTickable, BreakInventoryProvider {
    protected ItemStackHandler inventory;
    /** Consecutive failures per slot, kept by the subclasses; a failed slot is retried every (counter + 1) passes. */
    protected int[] failureCounter;
    private final SlotQueue queue;
    private LazyOptional<ItemStackHandler> inventoryCap = LazyOptional.of(() -> inventory);

    protected MEItemBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state, int slots) {
        super(type, pos, state);
        this.failureCounter = new int[slots];
        this.queue = new SlotQueue(this, failureCounter);
        this.inventory = createInventory(slots);
        getMainNode().addService(IGridTickable.class, this);
    }

    /** Most items one slot holds, whatever the item's own stack size. */
    protected int slotLimit() {
        return 64;
    }

    private ItemStackHandler createInventory(int slots) {
        return new ItemStackHandler(slots) {
            @Override
            protected void onContentsChanged(int slot) {
                markSlotDirty(slot);
                m_6596_();
            }

            @Override
            public int getSlotLimit(int slot) {
                return slotLimit();
            }

            @Override
            protected int getStackLimit(int slot, ItemStack stack) {
                return slotLimit();
            }
        };
    }

    public ItemStackHandler getInternalInventory() {
        return inventory;
    }

    protected void markSlotDirty(int slot) {
        queue.markDirty(slot);
    }

    protected void markSlotFailed(int slot) {
        queue.markFailed(slot);
    }

    protected void markSlotClean(int slot) {
        queue.markClean(slot);
    }

    protected abstract void doBusWork(int[] slots);

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        return new TickingRequest(5, 100, false, true);
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        return queue.pass(this::doBusWork);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) return inventoryCap.cast();
        return super.getCapability(capability, side);
    }

    /** The slots drop when the block breaks, after the capability was invalidated. */
    @Override
    public IItemHandler getBreakInventory() {
        return inventory;
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        inventoryCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        inventoryCap = LazyOptional.of(() -> inventory);
    }

    /** Saves the slots; counts are kept apart (each stack is written as one item) so counts beyond a byte survive. */
    protected static CompoundTag saveInventory(ItemStackHandler handler) {
        ItemStackHandler single = new ItemStackHandler(handler.getSlots());
        int[] counts = new int[handler.getSlots()];
        for (int i = 0; i < counts.length; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            counts[i] = stack.m_41613_();
            if (!stack.m_41619_()) {
                ItemStack one = stack.m_41777_();
                one.m_41764_(1);
                single.setStackInSlot(i, one);
            }
        }
        CompoundTag tag = single.serializeNBT();
        tag.m_128385_("Counts", counts);
        return tag;
    }

    protected static void loadInventory(ItemStackHandler handler, CompoundTag tag) {
        ItemStackHandler single = new ItemStackHandler(handler.getSlots());
        CompoundTag copy = tag.m_6426_();
        copy.m_128405_("Size", handler.getSlots());
        single.deserializeNBT(copy);
        int[] counts = tag.m_128465_("Counts");
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = single.getStackInSlot(i).m_41777_();
            if (!stack.m_41619_() && i < counts.length) stack.m_41764_(counts[i]);
            handler.setStackInSlot(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("inventory", saveInventory(inventory));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("inventory")) loadInventory(inventory, tag.m_128469_("inventory"));
    }

    /** The storage of the grid the node is on, or null while the node is not active. */
    @Nullable
    static MEStorage networkStorage(IManagedGridNode node) {
        if (!node.isActive()) return null;
        IGrid grid = node.getGrid();
        IStorageService service = grid == null ? null : grid.getService(IStorageService.class);
        return service == null ? null : service.getInventory();
    }

    /**
     * The slots (item slots or fluid tanks) a bus works on in its next grid pass: those changed
     * since the last pass, unless the bus changed them itself while working, plus the failed ones
     * whose back-off (one pass per step of the bus's failure counter) has run out. It locks on
     * its bus, as the buses' own failure bookkeeping does. {@link MEFluidBus} uses it too.
     */
    static final class SlotQueue {
        private final Object bus;
        private final int[] failureCounter;
        private final BitSet dirty = new BitSet();
        private final BitSet failed = new BitSet();
        private boolean working;
        private boolean progressed;
        private int passes;

        /** Every slot starts out changed. */
        SlotQueue(Object bus, int[] failureCounter) {
            this.bus = bus;
            this.failureCounter = failureCounter;
            dirty.set(0, failureCounter.length);
        }

        void markDirty(int slot) {
            synchronized (bus) {
                if (!working) dirty.set(slot);
            }
        }

        void markFailed(int slot) {
            synchronized (bus) {
                dirty.clear(slot);
                failed.set(slot);
            }
        }

        void markClean(int slot) {
            synchronized (bus) {
                dirty.clear(slot);
                failed.clear(slot);
                progressed = true;
            }
        }

        /** Hands the due slots to work; work done speeds ticking up, a pass without progress slows it down. */
        TickRateModulation pass(Consumer<int[]> work) {
            int[] slots;
            synchronized (bus) {
                passes++;
                BitSet due = (BitSet) dirty.clone();
                for (int i = failed.nextSetBit(0); i >= 0; i = failed.nextSetBit(i + 1)) {
                    if (passes % (failureCounter[i] + 1) == 0) due.set(i);
                }
                slots = due.stream().toArray();
                progressed = false;
                working = true;
            }
            try {
                if (slots.length > 0) work.accept(slots);
            } finally {
                synchronized (bus) {
                    working = false;
                }
            }
            return progressed ? TickRateModulation.FASTER : TickRateModulation.SLOWER;
        }
    }
}
