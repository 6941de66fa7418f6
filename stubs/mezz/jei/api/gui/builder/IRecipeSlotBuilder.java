// Stand-in for JEI's recipe slot builder (mezz.jei.api.gui.builder.IRecipeSlotBuilder).
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;

/**
 * Lacks JEI's other slot settings, such as setFluidRenderer.
 */
public interface IRecipeSlotBuilder extends IIngredientAcceptor<IRecipeSlotBuilder> {
    IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback);

    IRecipeSlotBuilder setSlotName(String name);

    <T> IRecipeSlotBuilder setCustomRenderer(IIngredientType<T> ingredientType, IIngredientRenderer<T> renderer);
}
