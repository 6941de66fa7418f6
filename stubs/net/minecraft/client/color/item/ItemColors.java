// Stand-in for Minecraft 1.20.1 (net.minecraft.client.color.item.ItemColors): where item tint handlers are registered;
// no item is drawn, so nothing asks for a tint and none is kept.
package net.minecraft.client.color.item;

import net.minecraft.world.level.ItemLike;

public class ItemColors {
    /** register */
    public void m_92689_(ItemColor color, ItemLike... items) {
    }
}
