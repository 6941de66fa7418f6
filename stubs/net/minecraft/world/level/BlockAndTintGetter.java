// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.BlockAndTintGetter): block access plus shading, light and biome tint for drawing.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float m_7717_(Direction direction, boolean shaded);
    LevelLightEngine m_5518_();
    int m_6171_(BlockPos pos, ColorResolver resolver);

    /** The stand-in world has no light propagation: everything is fully lit. */
    default int m_45517_(LightLayer layer, BlockPos pos) { return 15; }
    default int m_45524_(BlockPos pos, int darkness) { return Math.max(0, 15 - darkness); }
    default boolean m_45527_(BlockPos pos) { return m_45517_(LightLayer.SKY, pos) >= 15; }
}
