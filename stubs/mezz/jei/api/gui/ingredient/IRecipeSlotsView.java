// Stand-in for JEI's view of a recipe's slots (mezz.jei.api.gui.ingredient.IRecipeSlotsView); the mod only receives it.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
