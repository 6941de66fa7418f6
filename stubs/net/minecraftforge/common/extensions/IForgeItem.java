// Stand-in for Forge (net.minecraftforge.common.extensions.IForgeItem): the Forge hooks of Item.
package net.minecraftforge.common.extensions;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Item implements this. */
public interface IForgeItem {
    /** What stays behind after the stack is used up in crafting or as fuel (e.g. the bucket of a lava bucket). */
    default ItemStack getCraftingRemainingItem(ItemStack itemStack) {
        Item self = (Item) this;
        return self.m_41470_() ? new ItemStack(self.m_41469_()) : ItemStack.f_41583_;
    }

    /** Whether a sneaking player's use with this item still reaches the block's use (an empty hand always does). */
    default boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return false;
    }
}
