// Stand-in for JEI's ingredient type (mezz.jei.api.ingredients.IIngredientType).
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
