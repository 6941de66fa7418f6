// Stand-in for JEI's recipe extras builder (mezz.jei.api.gui.widgets.IRecipeExtrasBuilder): widgets and input handlers
// added to a laid-out recipe.
package mezz.jei.api.gui.widgets;

import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawablesView;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.gui.inputs.IJeiInputHandler;

public interface IRecipeExtrasBuilder {
    IRecipeSlotDrawablesView getRecipeSlots();

    void addSlottedWidget(ISlottedRecipeWidget widget, List<IRecipeSlotDrawable> slots);

    void addGuiEventListener(IJeiGuiEventListener listener);

    void addInputHandler(IJeiInputHandler handler);
}
