// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.ChestBlockEntity): a chest's 27 slots, saved as "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/**
 * Keeps only this chest's 27 slots, with no loot table, opener count or lid state.
 */
public class ChestBlockEntity extends BlockEntity implements Container {
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58918_, pos, state); }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
    }

    @Override public int m_6643_() { return 27; }
    @Override public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    /**
     * A bad slot index throws here; the game's helper returns empty instead.
     */
    @Override public ItemStack m_7407_(int slot, int count) {
        ItemStack taken = items.get(slot).m_41620_(count);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }
    @Override public ItemStack m_8016_(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.f_41583_);
        return stack;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }
    /**
     * No reach or same-block-entity check, unlike the game.
     */
    @Override public boolean m_6542_(Player player) { return !m_58901_(); }
    @Override public void m_6211_() { items.replaceAll(s -> ItemStack.f_41583_); }

    /** Forge's item handler over the chest's slots (as Forge wraps a vanilla container), for the blocks beside it. */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Covers only this chest's slots, even as half of a double chest, where Forge's handler
        // spans both halves.
        if (cap != ForgeCapabilities.ITEM_HANDLER) return super.getCapability(cap, side);
        IItemHandler handler = new IItemHandler() {
            @Override public int getSlots() { return m_6643_(); }
            @Override public ItemStack getStackInSlot(int slot) { return m_8020_(slot); }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                ItemStack existing = m_8020_(slot);
                if (stack.m_41619_() || !existing.m_41619_() && !ItemStack.m_150942_(stack, existing)) return stack;
                int moved = Math.min(Math.min(getSlotLimit(slot), stack.m_41741_()) - existing.m_41613_(), stack.m_41613_());
                if (moved <= 0) return stack;
                if (!simulate) m_6836_(slot, stack.m_255036_(existing.m_41613_() + moved));
                return stack.m_255036_(stack.m_41613_() - moved);
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                ItemStack existing = m_8020_(slot);
                int taken = Math.min(amount, Math.min(existing.m_41613_(), existing.m_41741_()));
                if (taken <= 0) return ItemStack.f_41583_;
                return simulate ? existing.m_255036_(taken) : m_7407_(slot, taken);
            }
            @Override public int getSlotLimit(int slot) { return 64; }
            @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
        };
        return LazyOptional.of(() -> handler).cast();
    }
}
