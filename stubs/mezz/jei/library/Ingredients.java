// Stand-in for JEI's ingredient plumbing: typed ingredients, foci, clickable ingredients and matching.
package mezz.jei.library;

import java.util.Objects;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class Ingredients {
    public static final IIngredientType<FluidStack> FLUID_STACK = () -> FluidStack.class;

    private Ingredients() {
    }

    public record Typed<T>(IIngredientType<T> getType, T getIngredient) implements ITypedIngredient<T> {
    }

    public record Focus<V>(RecipeIngredientRole getRole, ITypedIngredient<V> getTypedValue) implements IFocus<V> {
    }

    public record Clickable<T>(ITypedIngredient<T> getTypedIngredient, Rect2i getArea) implements IClickableIngredient<T> {
    }

    /** The typed form of an item or fluid stack; null for anything else. */
    @SuppressWarnings("unchecked")
    public static <V> ITypedIngredient<V> typed(V ingredient) {
        if (ingredient instanceof ItemStack) {
            return (ITypedIngredient<V>) new Typed<>(VanillaTypes.ITEM_STACK, (ItemStack) ingredient);
        }
        return ingredient instanceof FluidStack ? (ITypedIngredient<V>) new Typed<>(FLUID_STACK, (FluidStack) ingredient) : null;
    }

    /**
     * Whether two ingredients are the same for lookups: items by item (and by tag for the items registered as NBT
     * subtypes), counts ignored; fluids by fluid and tag; anything else by equals.
     */
    public static boolean same(Object a, Object b, Set<Item> nbtSubtypes) {
        if (a instanceof ItemStack x && b instanceof ItemStack y) {
            return x.m_41720_() == y.m_41720_() && (!nbtSubtypes.contains(x.m_41720_()) || Objects.equals(x.m_41783_(), y.m_41783_()));
        }
        if (a instanceof FluidStack x && b instanceof FluidStack y) {
            return x.getFluid() == y.getFluid() && Objects.equals(x.getTag(), y.getTag());
        }
        return Objects.equals(a, b);
    }

    static boolean contains(Rect2i area, double x, double y) {
        return x >= area.m_110085_() && y >= area.m_110086_()
                && x < area.m_110085_() + area.m_110090_() && y < area.m_110086_() + area.m_110091_();
    }
}
