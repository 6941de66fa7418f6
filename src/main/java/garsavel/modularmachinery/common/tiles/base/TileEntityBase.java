/*
 * Routes client sync through the normal save path. The update tag and the data packet both carry
 * everything m_183515_ writes. A received packet is applied through m_142466_ as a full load.
 * markForUpdate and markNoUpdateSync push that state from the server; on the client the first only
 * marks dirty, and the second returns at once.
 */
package garsavel.modularmachinery.common.tiles.base;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

// Base BlockEntity for the machine tiles: update tag, update packet, applying received data
// packets, and markForUpdate / markNoUpdateSync for client sync.
public abstract class TileEntityBase extends BlockEntity {
    protected TileEntityBase(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type.get(), pos, state);
    }

    public void tick() {
        // no-op default; ticking BlockEntities override this to do real work.
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Reusing the full save means subclasses need no separate sync code, but every saved
        // field, inventories included, is sent to clients.
        this.m_183515_(tag);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag nbt = pkt.m_131708_();
        // A packet without a tag leaves the client's copy unchanged.
        if (nbt != null) {
            this.m_142466_(nbt);
        }
    }

    public void markForUpdate() {
        this.m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            BlockState state = this.m_58900_();
            // Announcing the unchanged state again, with flag 2, makes the server send the block
            // update to clients without altering the world.
            this.f_58857_.m_7260_(this.f_58858_, state, state, 2);
        }
    }

    // Sends the data packet to players tracking the chunk without a block update.
    public void markNoUpdateSync() {
        if (this.f_58857_ == null || this.f_58857_.m_5776_()) return;
        this.m_6596_();
        LevelChunk chunk = this.f_58857_.m_46745_(this.f_58858_);
        ClientboundBlockEntityDataPacket pkt = ClientboundBlockEntityDataPacket.m_195640_(this);
        // Only players tracking this chunk receive the packet.
        PacketDistributor.TRACKING_CHUNK.with(() -> chunk).send(pkt);
    }

    public boolean isUsable() {
        // False once the tile is removed, or while it has no level yet.
        return !this.m_58901_() && this.f_58857_ != null;
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        return this.getUpdatePacket();
    }
}
