// Stand-in for JEI's recipe widget that owns slots (mezz.jei.api.gui.widgets.ISlottedRecipeWidget).
package mezz.jei.api.gui.widgets;

import java.util.Optional;

import mezz.jei.api.gui.inputs.RecipeSlotUnderMouse;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;

public interface ISlottedRecipeWidget {
    ScreenPosition getPosition();

    default void drawWidget(GuiGraphics guiGraphics, double mouseX, double mouseY) {
    }

    Optional<RecipeSlotUnderMouse> getSlotUnderMouse(double mouseX, double mouseY);
}
