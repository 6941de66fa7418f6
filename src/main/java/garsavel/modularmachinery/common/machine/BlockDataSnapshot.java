package garsavel.modularmachinery.common.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps and puts back the block entity data of the blocks the regression checks replace. */
public final class BlockDataSnapshot {
    private BlockDataSnapshot() {
    }

    /**
     * Keeps the data of the block entity at pos and empties its contents, so that replacing the
     * block drops nothing. Null where no block entity stands.
     */
    public static CompoundTag take(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        CompoundTag data = entity == null ? null : entity.m_187482_();
        Clearable.m_18908_(entity);
        return data;
    }

    /** Puts back the state at pos and loads the kept data into the block entity standing there. */
    public static void restore(ServerLevel level, BlockPos pos, BlockState state, CompoundTag data) {
        level.m_7731_(pos, state, 3);
        load(level, pos, data);
    }

    /** Loads the kept data, where there is any, into the block entity standing at pos. */
    public static void load(ServerLevel level, BlockPos pos, CompoundTag data) {
        BlockEntity entity = level.m_7702_(pos);
        if (data != null && entity != null) {
            entity.m_142466_(data);
            entity.m_6596_();
        }
    }
}
