// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.EntityBlock): a block that has a block entity, and optionally a ticker for it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** A new block entity for the state placed at pos (null for none). */
    BlockEntity m_142194_(BlockPos pos, BlockState state);

    /** The ticker the level runs each tick for this block's entity (null for none). */
    default <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) { return null; }
}
