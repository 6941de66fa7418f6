// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.ContainerSynchronizer): sends a server menu's changed slots and data to its client
// (the stacks it is given are copies of its own).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void m_142589_(AbstractContainerMenu menu, java.util.List<ItemStack> stacks, ItemStack carried, int[] data);
    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);
    void m_142529_(AbstractContainerMenu menu, ItemStack carried);
    void m_142145_(AbstractContainerMenu menu, int id, int value);
}
