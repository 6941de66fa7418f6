// Stand-in for CraftTweaker's ingredient list (com.blamejared.crafttweaker.api.ingredient.type.IIngredientList): any of
// several ingredients.
package com.blamejared.crafttweaker.api.ingredient.type;

import com.blamejared.crafttweaker.api.ingredient.IIngredient;

public record IIngredientList(IIngredient... getIngredients) implements IIngredient {
}
