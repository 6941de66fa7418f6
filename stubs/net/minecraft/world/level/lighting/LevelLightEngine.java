// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.lighting.LevelLightEngine): a level's light engine (the stand-in world is fully lit, so it holds no light data).
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.ChunkSource;

public class LevelLightEngine {
    public LevelLightEngine(ChunkSource chunks, boolean blockLight, boolean skyLight) {}
}
