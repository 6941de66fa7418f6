/*
 * Callback that maps an item stack to a possibly different stack for a given machine controller.
 */
package garsavel.modularmachinery.common.crafting;

import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemRequirementModifier {
    ItemStack apply(TileController controller, ItemStack stack);
}
