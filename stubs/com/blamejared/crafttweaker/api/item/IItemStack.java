// Stand-in for CraftTweaker's item stack (com.blamejared.crafttweaker.api.item.IItemStack): wraps a game item stack.
package com.blamejared.crafttweaker.api.item;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;

import net.minecraft.world.item.ItemStack;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("crafttweaker.api.item.IItemStack")
public interface IItemStack extends IIngredient {
    static IItemStack of(ItemStack stack) {
        ItemStack held = stack.m_41777_();
        return () -> held;
    }

    /** The wrapped stack. */
    ItemStack getInternal();

    /** A copy of the wrapped stack. */
    default ItemStack getImmutableInternal() {
        return getInternal().m_41777_();
    }

    default boolean isEmpty() {
        return getInternal().m_41619_();
    }

    default int getAmount() {
        return getInternal().m_41613_();
    }
}
