// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.LevelChunk): a loaded chunk; a view onto its level's blocks, block entities and entities inside its column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Holds no blocks of its own; every read and write goes to the level.
 */
public class LevelChunk extends ChunkAccess {
    final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level m_62953_() { return level; }

    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return m_5685_(pos, EntityCreationType.CHECK); }
    /**
     * Ignores the creation type, so nothing is created on request.
     */
    public BlockEntity m_5685_(BlockPos pos, EntityCreationType type) { return level.m_7702_(pos); }

    /** Places the state without neighbour updates (flag 0 of setBlock). */
    @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = level.m_8055_(pos);
        return level.m_6933_(pos, state, moving ? 64 : 0, 512) ? old : null;
    }

    @Override public void m_6286_(Entity entity) { level.m_7967_(entity); }

    /** The block entities inside this column. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        // A fresh filtered copy, not the game's live map.
        Map<BlockPos, BlockEntity> inside = new HashMap<>();
        level.blockEntitiesView().forEach((pos, entity) -> {
            if (new ChunkPos(pos).equals(f_187604_)) inside.put(pos, entity);
        });
        return inside;
    }

    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public int m_141937_() { return level.m_141937_(); }

    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
