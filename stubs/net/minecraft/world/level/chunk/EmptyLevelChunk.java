// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.EmptyLevelChunk): a chunk holding nothing (air everywhere, writes ignored).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyLevelChunk extends LevelChunk {
    private final Holder<Biome> biome;

    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos);
        this.biome = biome;
    }

    /**
     * Gives plain air, where the game's empty chunk gives void air.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return Blocks.f_50016_.m_49966_(); }
    @Override public BlockEntity m_5685_(BlockPos pos, EntityCreationType type) { return null; }
    @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) { return null; }
    @Override public void m_6286_(Entity entity) {}
    @Override public java.util.Map<BlockPos, BlockEntity> m_62954_() { return java.util.Map.of(); }
}
