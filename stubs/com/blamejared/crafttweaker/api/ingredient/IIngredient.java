// Stand-in for CraftTweaker's ingredient (com.blamejared.crafttweaker.api.ingredient.IIngredient).
package com.blamejared.crafttweaker.api.ingredient;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Declares no methods, unlike CraftTweaker's ingredient, which can match item stacks.
 */
@ZenRegister
@ZenCodeType.Name("crafttweaker.api.ingredient.IIngredient")
public interface IIngredient {
}
