// Stand-in for AE2 (appeng.util.inv.AppEngInternalInventory): a plain slot inventory, optionally filtered and capped.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;

import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class AppEngInternalInventory implements InternalInventory {
    private final int maxStack;
    @Nullable
    private final Runnable onChange;
    private BiPredicate<Integer, ItemStack> filter = (slot, stack) -> true;
    private final ItemStackHandler handler;

    public AppEngInternalInventory(int size) {
        this(null, size, 64);
    }

    /** onChange runs after any slot changed. */
    public AppEngInternalInventory(@Nullable Runnable onChange, int size, int maxStack) {
        this.onChange = onChange;
        this.maxStack = maxStack;
        this.handler = new ItemStackHandler(size) {
            @Override
            public int getSlotLimit(int slot) {
                return AppEngInternalInventory.this.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return AppEngInternalInventory.this.isItemValid(slot, stack);
            }

            @Override
            protected void onContentsChanged(int slot) {
                AppEngInternalInventory.this.onContentsChanged(slot);
            }
        };
    }

    public void setFilter(BiPredicate<Integer, ItemStack> filter) {
        this.filter = filter;
    }

    protected void onContentsChanged(int slot) {
        if (onChange != null) onChange.run();
    }

    @Override
    public int size() {
        return handler.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return handler.getStackInSlot(slot);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        handler.setStackInSlot(slot, stack);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return filter.test(slot, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return maxStack;
    }

    @Override
    public IItemHandlerModifiable toItemHandler() {
        return handler;
    }

    public void writeToNBT(CompoundTag tag, String name) {
        tag.m_128365_(name, handler.serializeNBT());
    }

    /** Replaces the contents with the saved ones; a missing entry empties the inventory. */
    public void readFromNBT(CompoundTag tag, String name) {
        for (int i = 0; i < size(); i++) handler.setStackInSlot(i, ItemStack.f_41583_);
        if (tag.m_128441_(name)) {
            CompoundTag saved = tag.m_128469_(name).m_6426_();
            saved.m_128405_("Size", size());
            handler.deserializeNBT(saved);
            onContentsChanged(-1);
        }
    }
}
