// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.Recipe): a recipe loaded from data.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game's Recipe, no matches, assemble or serializer methods are declared.
 */
public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();
    RecipeType<?> m_6671_();
    ItemStack m_8043_(RegistryAccess registries);
    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }
}
