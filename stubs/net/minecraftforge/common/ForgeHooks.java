// Stand-in for Forge (net.minecraftforge.common.ForgeHooks): the hooks the mod calls.
package net.minecraftforge.common;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public class ForgeHooks {
    /** The game's furnace fuels (ticks of burning) among the items the game stand-in has. */
    private static final Map<String, Integer> FUEL = Map.ofEntries(
            Map.entry("minecraft:lava_bucket", 20000),
            Map.entry("minecraft:coal", 1600), Map.entry("minecraft:charcoal", 1600),
            Map.entry("minecraft:oak_log", 300), Map.entry("minecraft:birch_log", 300), Map.entry("minecraft:dark_oak_log", 300),
            Map.entry("minecraft:oak_stairs", 300), Map.entry("minecraft:chest", 300), Map.entry("minecraft:white_banner", 300),
            Map.entry("minecraft:wooden_pickaxe", 200), Map.entry("minecraft:oak_slab", 150), Map.entry("minecraft:stick", 100));

    /** Furnace burn time of the stack in ticks; 0 when it is no fuel. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.m_41619_()) return 0;
        return FUEL.getOrDefault(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())), 0);
    }
}
