// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.ContainerListener): told of a menu's slot and data changes.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack);
    void m_142153_(AbstractContainerMenu menu, int id, int value);
}
