// Stand-in for Forge (net.minecraftforge.fluids.capability.IFluidHandlerItem): the fluid handler of an item stack.
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container as it is after the fills and drains so far (e.g. an empty bucket once drained). */
    ItemStack getContainer();
}
