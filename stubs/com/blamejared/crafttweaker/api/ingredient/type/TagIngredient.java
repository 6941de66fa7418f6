// Stand-in for CraftTweaker's item tag ingredient (com.blamejared.crafttweaker.api.ingredient.type.TagIngredient).
package com.blamejared.crafttweaker.api.ingredient.type;

import com.blamejared.crafttweaker.api.ingredient.IIngredient;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public record TagIngredient(TagKey<Item> key) implements IIngredient {
}
