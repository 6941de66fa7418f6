// Stand-in for CraftTweaker's ingredient (com.blamejared.crafttweaker.api.ingredient.IIngredient).
package com.blamejared.crafttweaker.api.ingredient;

public interface IIngredient {
}
