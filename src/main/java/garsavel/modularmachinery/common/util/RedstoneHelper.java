package garsavel.modularmachinery.common.util;

import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Comparator output (0-15) of a machine component from how full it is: the item bus by its
 * slots, the fluid hatch by its tank, the energy hatch by its buffer; 0 for anything else.
 */
public final class RedstoneHelper {

    private RedstoneHelper() {
    }

    public static int getRedstoneLevel(@Nullable BlockEntity tile) {
        if (tile instanceof TileItemBus bus) {
            IItemHandler inventory = bus.getInventory();
            if (inventory == null) return 0;
            // Each slot counts as full at the smaller of its limit and the item's stack size.
            double filled = 0;
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                if (stack.m_41619_()) continue;
                filled += stack.m_41613_() / (double) Math.max(1, Math.min(inventory.getSlotLimit(slot), stack.m_41741_()));
            }
            return fraction(filled, inventory.getSlots());
        }
        if (tile instanceof TileFluidTank tank) {
            return fraction(tank.getTank().getFluidAmount(), tank.getTank().getCapacity());
        }
        if (tile instanceof TileEnergyHatch hatch) {
            return fraction(hatch.getStoredEnergy(), hatch.getCapacity());
        }
        return 0;
    }

    /** 0 when empty, else 1 plus up to 14 by how full. */
    private static int fraction(double stored, double capacity) {
        if (stored <= 0 || capacity <= 0) return 0;
        return 1 + (int) Math.floor(Math.min(1D, stored / capacity) * 14);
    }
}
