// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.BlastingRecipe): a blasting recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    /**
     * The game's constructor also takes a cooking book category.
     */
    public BlastingRecipe(ResourceLocation id, String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.f_44109_, id, group, ingredient, result, experience, cookingTime);
    }
}
