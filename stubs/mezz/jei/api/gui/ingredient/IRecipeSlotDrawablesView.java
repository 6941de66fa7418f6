// Stand-in for JEI's view of a recipe's drawable slots (mezz.jei.api.gui.ingredient.IRecipeSlotDrawablesView).
package mezz.jei.api.gui.ingredient;

import java.util.List;

public interface IRecipeSlotDrawablesView {
    List<IRecipeSlotDrawable> getSlots();
}
