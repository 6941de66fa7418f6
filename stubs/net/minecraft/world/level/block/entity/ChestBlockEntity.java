// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.ChestBlockEntity): a chest's 27 slots, saved as "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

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
    @Override public boolean m_6542_(Player player) { return !m_58901_(); }
    @Override public void m_6211_() { items.replaceAll(s -> ItemStack.f_41583_); }
}
