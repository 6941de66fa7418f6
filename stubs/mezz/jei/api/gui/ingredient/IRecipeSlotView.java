// Stand-in for JEI's view of one recipe slot (mezz.jei.api.gui.ingredient.IRecipeSlotView).
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

public interface IRecipeSlotView {
    Optional<String> getSlotName();
}
