// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.PickaxeItem): a pickaxe of a tier (0 wood, 1 stone, 2 iron, 3 diamond) that harvests blocks tagged mineable/pickaxe within its tier.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No attack damage or mining speed is held; the game's pickaxe also breaks mineable blocks faster
 * by tier.
 */
public class PickaxeItem extends Item {
    private static final TagKey<Block> NEEDS_IRON_TOOL = BlockTags.create(new ResourceLocation("needs_iron_tool"));
    private static final TagKey<Block> NEEDS_DIAMOND_TOOL = BlockTags.create(new ResourceLocation("needs_diamond_tool"));
    private final int tierLevel;

    public PickaxeItem(int tierLevel, Item.Properties properties) {
        super(properties);
        this.tierLevel = tierLevel;
    }

    @Override public boolean m_8096_(BlockState state) {
        if (tierLevel < 3 && state.m_204336_(NEEDS_DIAMOND_TOOL)) return false;
        if (tierLevel < 2 && state.m_204336_(NEEDS_IRON_TOOL)) return false;
        if (tierLevel < 1 && state.m_204336_(BlockTags.f_144286_)) return false;
        return state.m_204336_(BlockTags.f_144282_);
    }
}
