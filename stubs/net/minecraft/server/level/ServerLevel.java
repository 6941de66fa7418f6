// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerLevel): a server world; ticks its clock and every ticking block entity, and records the changed positions for the client.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.PrimaryLevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }

    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> m_6907_() { return (List<ServerPlayer>) super.m_6907_(); }

    @Override public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
        boolean changed = super.m_6933_(pos, state, flags, recursion);
        if (changed) changedBlocks.add(pos.m_7949_());
        return changed;
    }

    @Override public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) { changedBlocks.add(pos.m_7949_()); }

    /** The positions changed since the last call (the launcher copies them to the client level). */
    public Set<BlockPos> drainChangedBlocks() {
        Set<BlockPos> drained = new LinkedHashSet<>(changedBlocks);
        changedBlocks.clear();
        return drained;
    }

    public void m_8615_(long time) { ((PrimaryLevelData) f_46442_).m_6247_(time); }

    /** One server tick: the clocks advance, fresh block entities load, then each block entity whose block gives a ticker runs once. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        PrimaryLevelData data = (PrimaryLevelData) f_46442_;
        data.m_6253_(data.m_6793_() + 1);
        data.m_6247_(data.m_6792_() + 1);
        m_46463_();
        for (Map.Entry<BlockPos, BlockEntity> entry : List.copyOf(blockEntitiesView().entrySet())) {
            BlockEntity entity = entry.getValue();
            if (entity.m_58901_() || m_7702_(entry.getKey()) != entity) continue;
            BlockState state = m_8055_(entry.getKey());
            if (state.m_60734_() instanceof EntityBlock block) tick(block, state, entity, entity.m_58903_());
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, BlockState state, BlockEntity entity, BlockEntityType<T> type) {
        BlockEntityTicker<T> ticker = block.m_142354_(this, state, type);
        if (ticker != null) ticker.m_155252_(this, entity.m_58899_(), state, (T) entity);
    }
}
