// Stand-in for CraftTweaker's ingredient with an amount (com.blamejared.crafttweaker.api.ingredient.IIngredientWithAmount).
package com.blamejared.crafttweaker.api.ingredient;

public interface IIngredientWithAmount extends IIngredient {
    IIngredient getIngredient();

    int getAmount();
}
