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
            if (inventory == null || inventory.getSlots() == 0) return 0;
            double filled = 0;
            boolean any = false;
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                if (stack.m_41619_()) continue;
                any = true;
                filled += stack.m_41613_() / (double) Math.max(1, Math.min(inventory.getSlotLimit(slot), stack.m_41741_()));
            }
            return any ? 1 + (int) Math.floor(Math.min(1D, filled / inventory.getSlots()) * 14) : 0;
        }
        if (tile instanceof TileFluidTank tank) {
            return fraction(tank.getTank().getFluidAmount(), tank.getTank().getCapacity());
        }
        if (tile instanceof TileEnergyHatch hatch) {
            return fraction(hatch.getStoredEnergy(), hatch.getCapacity());
        }
        return 0;
    }

    private static int fraction(long stored, long capacity) {
        if (stored <= 0 || capacity <= 0) return 0;
        return 1 + (int) Math.floor(Math.min(1D, stored / (double) capacity) * 14);
    }
}
