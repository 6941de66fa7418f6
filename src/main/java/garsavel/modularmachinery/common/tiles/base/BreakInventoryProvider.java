/*
 * Declares getBreakInventory, which TileItemBus implements by returning its current item handler.
 */
package garsavel.modularmachinery.common.tiles.base;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

public interface BreakInventoryProvider {
    IItemHandler getBreakInventory();
}
