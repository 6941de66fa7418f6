// Stand-in for Forge (net.minecraftforge.common.extensions.IForgeItemStack): the Forge hooks of ItemStack.
package net.minecraftforge.common.extensions;

import net.minecraft.world.item.ItemStack;

/** ItemStack implements this. */
public interface IForgeItemStack {
    default ItemStack getCraftingRemainingItem() {
        ItemStack self = (ItemStack) this;
        return self.m_41720_().getCraftingRemainingItem(self);
    }
}
