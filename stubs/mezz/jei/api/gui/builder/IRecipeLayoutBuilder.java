// Stand-in for JEI's recipe layout builder (mezz.jei.api.gui.builder.IRecipeLayoutBuilder).
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    /** Ingredients the recipe is found by, without a slot on screen. */
    IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role);
}
