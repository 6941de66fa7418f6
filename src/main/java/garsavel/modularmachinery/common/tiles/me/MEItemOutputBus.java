/*
 * A 36-slot ME output bus that moves items from its own inventory into the connected AE2 network's
 * storage. `doBusWork` receives slot indices and inserts each stack with `MODULATE`, keeping any
 * part the network refuses. Depending on the outcome it marks the slot clean or failed and adjusts
 * that slot's failure counter. It also holds a per-slot stack cap, never below 1, which is saved
 * in NBT and can be copied to other buses through the settings-transfer methods.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import garsavel.modularmachinery.common.machine.IOType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MEItemOutputBus extends MEItemBus implements SettingsTransfer {

    @Override
    public IOType getIOType() {
        return IOType.OUTPUT;
    }

    public static final int SLOTS = 36;
    public static final int DEFAULT_STACK_SIZE = Integer.MAX_VALUE;
    public static final String STACK_SIZE_TAG_KEY = "configuredStackSize";

    /**
     * Starts at `Integer.MAX_VALUE`, which makes the cap effectively unlimited, and only the
     * setter or loaded data changes it.
     */
    private int configuredStackSize = DEFAULT_STACK_SIZE;

    public MEItemOutputBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type, pos, state, SLOTS);
    }

    @Override
    public ItemStack getVisualItemStack() {
        return new ItemStack(m_58900_().m_60734_());
    }

    @Override
    protected int slotLimit() {
        // The extra `max` guards the limit even if the field is ever below 1, so a slot can always
        // hold at least one item.
        return Math.max(1, this.configuredStackSize);
    }

    public int getConfiguredStackSize() {
        return this.configuredStackSize;
    }

    public void setConfiguredStackSize(int configuredStackSize) {
        // Clamps zero or negative input to 1; for example, -5 is stored as 1.
        this.configuredStackSize = Math.max(1, configuredStackSize);
        m_6596_();
    }

    @Override
    public CompoundTag downloadSettings() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(STACK_SIZE_TAG_KEY, this.configuredStackSize);
        return tag;
    }

    @Override
    public void uploadSettings(CompoundTag data) {
        // Tag type 3 is the NBT int type. A missing key, or one of another type, leaves the
        // current cap unchanged instead of resetting it.
        if (data == null || !data.m_128425_(STACK_SIZE_TAG_KEY, 3)) {
            return;
        }
        setConfiguredStackSize(data.m_128451_(STACK_SIZE_TAG_KEY));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(STACK_SIZE_TAG_KEY, this.configuredStackSize);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Without the key, the field keeps its current value, which for a new tile is the default.
        if (tag.m_128425_(STACK_SIZE_TAG_KEY, 3)) {
            setConfiguredStackSize(tag.m_128451_(STACK_SIZE_TAG_KEY));
        }
    }

    @Override
    protected void doBusWork(int[] slots) {
        MEStorage storage = getNetworkStorage();
        // With no reachable storage, every requested slot is marked failed and no items move.
        if (storage == null) {
            for (int i : slots) {
                markSlotFailed(i);
            }
            return;
        }
        IActionSource source = IActionSource.ofMachine(this);
        for (int i : slots) {
            // Indices outside the inventory are skipped silently, neither clean nor failed.
            if (i < 0 || i >= this.inventory.getSlots())
                continue;
            ItemStack stack = this.inventory.getStackInSlot(i);
            if (stack.m_41619_()) {
                markSlotClean(i);
                continue;
            }
            AEItemKey key = AEItemKey.of(stack);
            if (key == null) {
                markSlotFailed(i);
                continue;
            }
            // For example, a stack of 64 with 40 accepted leaves 24: the slot then holds a 24-item
            // copy, its counter is reset, and it is marked failed so it will be tried again.
            long inserted = storage.insert(key, stack.m_41613_(), Actionable.MODULATE, source);
            if (inserted <= 0) {
                // When nothing is accepted, the counter rises by one but stops at 10. It changes
                // under the tile's monitor, as does the reset below.
                synchronized (this) {
                    this.failureCounter[i]++;
                    if (this.failureCounter[i] > 10) {
                        this.failureCounter[i] = 10;
                    }
                }
                markSlotFailed(i);
                continue;
            }
            int remaining = (int) (stack.m_41613_() - inserted);
            this.inventory.setStackInSlot(i, remaining <= 0 ? ItemStack.f_41583_ : copyWithSize(stack, remaining));
            synchronized (this) {
                this.failureCounter[i] = 0;
            }
            if (remaining <= 0) {
                markSlotClean(i);
            } else {
                markSlotFailed(i);
            }
        }
    }

    @Nullable
    private MEStorage getNetworkStorage() {
        // Returns null when the node is inactive, has no grid, or the grid offers no storage
        // service.
        var node = getMainNode();
        if (!node.isActive()) {
            return null;
        }
        IGrid grid = node.getGrid();
        if (grid == null) {
            return null;
        }
        IStorageService service = grid.getService(IStorageService.class);
        return service == null ? null : service.getInventory();
    }

    private static ItemStack copyWithSize(ItemStack source, int size) {
        // A size of zero or less gives the empty stack instead of a copy.
        if (size <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack copy = source.m_41777_();
        copy.m_41764_(size);
        return copy;
    }
}
