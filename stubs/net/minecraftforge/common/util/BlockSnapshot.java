// Stand-in for Forge (net.minecraftforge.common.util.BlockSnapshot): the block (and block entity data) at a position, to put back later.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag nbt;
    private final int flags;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt, int flags) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.nbt = nbt;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        BlockEntity be = level.m_7702_(pos);
        return new BlockSnapshot(level, pos, level.m_8055_(pos), be == null ? null : be.m_187482_(), flag);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state when the snapshot was taken. */
    public BlockState getReplacedBlock() {
        return state;
    }

    /** The state at the position now. */
    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    /** Puts the recorded state (and block entity data) back. */
    public boolean restore() {
        if (!level.m_7731_(pos, state, flags)) return false;
        if (nbt != null) {
            BlockEntity be = level.m_7702_(pos);
            if (be != null) be.m_142466_(nbt);
        }
        return true;
    }
}
