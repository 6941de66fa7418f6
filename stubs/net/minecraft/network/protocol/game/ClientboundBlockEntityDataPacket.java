// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket): a block
// entity's position, type and update tag for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<Object> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag.m_128456_() ? null : tag;
    }
    public ClientboundBlockEntityDataPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.type = BuiltInRegistries.f_257049_.m_7942_(buf.m_130242_());
        this.tag = buf.m_130260_();
    }

    /** The packet for the block entity, carrying its update tag. */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_58903_(), blockEntity.m_5995_());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(BuiltInRegistries.f_257049_.m_7447_(type));
        buf.m_130079_(tag);
    }

    public BlockPos m_131705_() { return pos; }
    public CompoundTag m_131708_() { return tag; }
}
