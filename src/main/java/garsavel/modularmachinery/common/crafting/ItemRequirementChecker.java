/*
 * Callback that decides whether an item stack passes a check for a given machine controller.
 */
package garsavel.modularmachinery.common.crafting;

import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemRequirementChecker {
    boolean test(TileController controller, ItemStack stack);
}
