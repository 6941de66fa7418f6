package garsavel.modularmachinery.common.tiles.base;

import garsavel.modularmachinery.common.block.prop.ItemBusSize;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Item I/O component. The slot count comes from the blockstate's "size" property (not persisted
// to NBT); a mismatch between state slots and inventory slots replaces the inventory with a new
// one of the expected size.
//
// The inventory contents are persisted in the BlockEntity NBT.
public abstract class TileItemBus extends TileMachineComponent implements BreakInventoryProvider {
    private final IOType ioType;
    private int slots;
    protected ItemStackHandler inventory;
    private LazyOptional<IItemHandler> inventoryCap = LazyOptional.of(() -> inventory);

    // Per-tile tick gating each neighbour cycle. A random offset spreads the next attempt out so
    // a cluster of buses doesn't all poke neighbours on the same tick.
    private long nextWorkTick = 0;

    /** True when this bus is allowed to do neighbour work at the current game time. */
    protected boolean canWork() {
        if (f_58857_ == null) return false;
        long now = f_58857_.m_46467_();
        // This call consumes the slot, because a successful check schedules the next one. Calling
        // it twice in one tick returns false the second time.
        if (now < nextWorkTick) return false;
        // 5-60 tick random delay.
        nextWorkTick = now + 5 + f_58857_.f_46441_.m_188503_(56);
        return true;
    }

    /** Iterates each neighbouring block's IItemHandler on the facing side, yielding it to the caller.
     * Skips other item buses and neighbours without the capability. Server side only and gated on
     * canWork() — callers don't need to check. */
    protected void forEachNeighbourHandler(java.util.function.Consumer<IItemHandler> body) {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        // The work window is taken here, so subclasses must not call canWork() again before this.
        if (!canWork()) return;
        for (Direction d : Direction.values()) {
            BlockPos npos = f_58858_.m_121945_(d);
            BlockEntity neighbour = f_58857_.m_7702_(npos);
            // Other buses are skipped, so adjacent buses never pass items to each other.
            if (neighbour == null || neighbour instanceof TileItemBus) continue;
            LazyOptional<IItemHandler> cap = neighbour.getCapability(ForgeCapabilities.ITEM_HANDLER, d.m_122424_());
            if (!cap.isPresent()) continue;
            // isPresent was checked, so the handler passed to body is non-null.
            body.accept(cap.resolve().orElse(null));
        }
    }

    protected TileItemBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state, IOType ioType, int slots) {
        super(type, pos, state);
        this.ioType = ioType;
        this.slots = slots;
        this.inventory = createInventory(slots);
    }

    // The bus size is read from the blockstate.
    public ItemBusSize getSize() {
        return variantOf(this.m_58900_());
    }

    /** The bus size variant of a given item-bus blockstate. */
    public static ItemBusSize variantOf(BlockState state) {
        // The property is looked up by name and value type.
        for (Property<?> prop : state.m_61147_()) {
            // Matching needs both the name "size" and ItemBusSize values, so an unrelated "size"
            // property of another type is ignored.
            if ("size".equals(prop.m_61708_()) && prop.m_6908_().stream().anyMatch(v -> v instanceof ItemBusSize)) {
                return (ItemBusSize) state.m_61143_(prop);
            }
        }
        // A state without the property, such as a different block at this position, is treated as
        // NORMAL.
        return ItemBusSize.NORMAL;
    }

    /** Slot count of a given item-bus blockstate. */
    public static int slotsOf(BlockState state) {
        return variantOf(state).getSlots();
    }

    // Per-slot stack limit; subclasses may override.
    protected int slotLimit() {
        // Applies to every slot. Subclasses return a different single limit.
        return 64;
    }

    protected ItemStackHandler createInventory(final int slots) {
        return new ItemStackHandler(slots) {
            @Override
            protected void onContentsChanged(int slot) {
                TileItemBus.this.m_6596_();
            }

            @Override
            public int getSlotLimit(int slot) {
                return TileItemBus.this.slotLimit();
            }

            @Override
            public boolean isItemValid(int slot, @NotNull ItemStack stack) {
                return super.isItemValid(slot, stack);
            }
        };
    }

    @Override
    public IOType getIOType() {
        return ioType;
    }

    public int getSlots() {
        return slots;
    }

    public IItemHandler getInventory() {
        // The slot count lives on the blockstate. Read it from this tile's own state, which follows
        // a change of the block's state and is kept while the block is being removed, and replace
        // the inventory when it differs.
        BlockState liveState = this.m_58900_();
        int expected = slotsOf(liveState);
        // Items in the old handler are carried over into the replacement as far as they fit.
        if (inventory == null || inventory.getSlots() != expected) {
            ItemStackHandler old = inventory;
            slots = expected;
            inventory = createInventory(expected);
            for (int i = 0; old != null && i < old.getSlots(); i++) {
                ItemStack left = old.getStackInSlot(i);
                for (int j = 0; j < expected && !left.m_41619_(); j++) left = inventory.insertItem(j, left, false);
            }
            // Holders of the old handler are told it is gone and ask again for the new one.
            inventoryCap.invalidate();
            inventoryCap = LazyOptional.of(() -> inventory);
            m_6596_();
        }
        return inventory;
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // This returns the current handler without resizing. Only getInventory() checks the
            // blockstate size; when it replaces the handler, it replaces the optional too.
            return inventoryCap.cast();
        }
        return super.getCapability(cap, side);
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

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Without an "inventory" key, the existing handler and its slot count are kept.
        if (tag.m_128441_("inventory")) {
            inventory.deserializeNBT(tag.m_128469_("inventory"));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("inventory", inventory.serializeNBT());
    }
}
