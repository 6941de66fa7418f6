// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.BlockTags): block tag keys the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_144282_ = m_203846_("mineable/pickaxe");
    public static final TagKey<Block> f_144286_ = m_203846_("needs_stone_tool");

    private BlockTags() {}

    private static TagKey<Block> m_203846_(String path) { return create(new ResourceLocation(path)); }
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256747_, id); }
}
