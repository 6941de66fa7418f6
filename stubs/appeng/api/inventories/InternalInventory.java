// Stand-in for AE2's API (appeng.api.inventories.InternalInventory): a slot inventory with a Forge item handler view.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public interface InternalInventory {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Sets a slot without any validity check. */
    void setItemDirect(int slot, ItemStack stack);

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    default int getSlotLimit(int slot) {
        return 64;
    }

    /** A Forge item handler over this inventory that respects validity and slot limits. */
    IItemHandlerModifiable toItemHandler();
}
