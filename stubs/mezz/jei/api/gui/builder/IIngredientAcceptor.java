// Stand-in for JEI's ingredient acceptor (mezz.jei.api.gui.builder.IIngredientAcceptor): takes the ingredients of a slot.
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    <I> THIS addIngredient(IIngredientType<I> ingredientType, I ingredient);

    THIS addItemStack(ItemStack stack);

    THIS addItemStacks(List<ItemStack> stacks);

    THIS addFluidStack(Fluid fluid, long amount, CompoundTag tag);
}
