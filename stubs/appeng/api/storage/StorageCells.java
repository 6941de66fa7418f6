// Stand-in for AE2's API (appeng.api.storage.StorageCells): opens the inventory held in a storage cell item.
package appeng.api.storage;

import appeng.api.storage.cells.IBasicCellItem;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import appeng.me.cells.BasicCellInventory;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class StorageCells {
    private StorageCells() {
    }

    /** The cell's inventory, kept in the stack's NBT; null when the stack is not a cell. */
    @Nullable
    public static StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider saveProvider) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof IBasicCellItem cell
                ? new BasicCellInventory(cell, stack, saveProvider) : null;
    }
}
