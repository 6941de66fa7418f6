// Stand-in for JEI's slot-under-mouse result (mezz.jei.api.gui.inputs.RecipeSlotUnderMouse).
package mezz.jei.api.gui.inputs;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;

import net.minecraft.client.gui.navigation.ScreenPosition;

public record RecipeSlotUnderMouse(IRecipeSlotDrawable slot, ScreenPosition offset) {
}
