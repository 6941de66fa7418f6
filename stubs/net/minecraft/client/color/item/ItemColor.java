// Stand-in for Minecraft 1.20.1 (net.minecraft.client.color.item.ItemColor): an item's tint per tint index.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** getColor */
    int m_92671_(ItemStack stack, int tintIndex);
}
