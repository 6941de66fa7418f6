// Stand-in for CraftTweaker's bracket handlers (com.blamejared.crafttweaker.api.bracket.BracketHandlers): what a
// script's <item:ns:path>, <fluid:ns:path> (1000 mB) and <tag:items:ns:path> stand for, and `* N` on them.
package com.blamejared.crafttweaker.api.bracket;

import com.blamejared.crafttweaker.api.fluid.IFluidStack;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.ingredient.IIngredientWithAmount;
import com.blamejared.crafttweaker.api.ingredient.type.TagIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

public final class BracketHandlers {
    private BracketHandlers() {
    }

    /** The value of the bracket expression <BRACKET>, e.g. "item:minecraft:coal". */
    public static Object resolve(String bracket) {
        String[] parts = bracket.split(":", 2);
        return switch (parts[0]) {
            case "item" -> IItemStack.of(new ItemStack(lookup(ForgeRegistries.ITEMS, "item", parts[1])));
            case "fluid" -> IFluidStack.of(lookup(ForgeRegistries.FLUIDS, "fluid", parts[1]), 1000);
            case "tag" -> {
                // Only item tags resolve here; CraftTweaker also resolves other tag types, such as
                // <tag:blocks:ns:path>.
                if (!parts[1].startsWith("items:")) throw new IllegalArgumentException("unknown tag type: <" + bracket + ">");
                yield new TagIngredient(TagKey.m_203882_(Registries.f_256913_, id(parts[1].substring(6), bracket)));
            }
            // Any other bracket kind fails here, though CraftTweaker also has others, such as
            // <block:ns:path>.
            default -> throw new IllegalArgumentException("unknown bracket expression: <" + bracket + ">");
        };
    }

    /** INGREDIENT `* AMOUNT`: a stack of that many items or millibuckets, or an ingredient with an amount. */
    public static Object withAmount(Object ingredient, int amount) {
        if (ingredient instanceof IItemStack stack) {
            ItemStack copy = stack.getImmutableInternal();
            copy.m_41764_(amount);
            return IItemStack.of(copy);
        }
        if (ingredient instanceof IFluidStack fluid) return IFluidStack.of(fluid.getInternal().getFluid(), amount);
        if (ingredient instanceof IIngredient other) return new WithAmount(other, amount);
        throw new IllegalArgumentException("`*` takes an item, fluid or tag and an amount");
    }

    private static <T> T lookup(IForgeRegistry<T> registry, String kind, String name) {
        ResourceLocation id = id(name, kind + ":" + name);
        if (!registry.containsKey(id)) throw new IllegalArgumentException("unknown " + kind + ": " + name);
        return registry.getValue(id);
    }

    private static ResourceLocation id(String name, String bracket) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        if (id == null) throw new IllegalArgumentException("invalid id in <" + bracket + ">");
        return id;
    }

    private record WithAmount(IIngredient getIngredient, int getAmount) implements IIngredientWithAmount {
    }
}
