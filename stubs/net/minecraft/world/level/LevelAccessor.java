// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelAccessor): a world the game can read and change.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;

public interface LevelAccessor extends BlockGetter {
    boolean m_5776_();
    boolean m_7731_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags);
    LevelTickAccess<Block> m_183326_();
    LevelTickAccess<Fluid> m_183324_();
    long m_183596_();

    /** Schedules a block tick delay ticks from now. */
    default void m_186460_(BlockPos pos, Block block, int delay) { m_183326_().m_183393_(new ScheduledTick<>(block, pos.m_7949_(), delay, m_183596_())); }
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) { m_183324_().m_183393_(new ScheduledTick<>(fluid, pos.m_7949_(), delay, m_183596_())); }
}
