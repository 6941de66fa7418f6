// Stand-in for JEI's catalyst registration (mezz.jei.api.registration.IRecipeCatalystRegistration).
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemLike catalyst, RecipeType<?>... recipeTypes);
}
