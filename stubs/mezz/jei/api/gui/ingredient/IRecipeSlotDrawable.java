// Stand-in for JEI's drawable recipe slot (mezz.jei.api.gui.ingredient.IRecipeSlotDrawable).
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.gui.builder.IIngredientAcceptor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    Rect2i getAreaIncludingBackground();

    boolean isMouseOver(double mouseX, double mouseY);

    void draw(GuiGraphics guiGraphics, boolean highlight);

    /** Ingredients shown instead of the slot's own, until cleared. */
    IIngredientAcceptor<?> createDisplayOverrides();

    void clearDisplayOverrides();
}
