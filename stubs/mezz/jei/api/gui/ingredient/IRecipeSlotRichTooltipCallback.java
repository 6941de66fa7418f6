// Stand-in for JEI's slot tooltip callback (mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback).
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.gui.builder.ITooltipBuilder;

@FunctionalInterface
public interface IRecipeSlotRichTooltipCallback {
    void onRichTooltip(IRecipeSlotView recipeSlotView, ITooltipBuilder tooltip);
}
