// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkSource): hands out a level's chunks.
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    public abstract ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean create);
    public abstract void m_201698_(BooleanSupplier hasMoreTime, boolean tickChunks);
    public abstract String m_6754_();
    public abstract int m_8482_();
    public abstract LevelLightEngine m_7827_();
    public abstract BlockGetter m_7653_();
}
