// Stand-in for JEI's focus (mezz.jei.api.recipe.IFocus): an ingredient looked up in one role.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
