// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkAccess): a 16x16 column of a world.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;

    protected ChunkAccess(ChunkPos pos) { this.f_187604_ = pos; }

    public ChunkPos m_7697_() { return f_187604_; }
    /** Sets the state; returns the old one, or null when it was already that state. */
    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moving);
    public abstract void m_6286_(Entity entity);
}
