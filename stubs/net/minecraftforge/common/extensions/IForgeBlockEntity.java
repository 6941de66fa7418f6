// Stand-in for Forge (net.minecraftforge.common.extensions.IForgeBlockEntity): the Forge hooks of BlockEntity.
package net.minecraftforge.common.extensions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/** BlockEntity implements this. */
public interface IForgeBlockEntity extends ICapabilityProvider {
    /** Called when the block entity's data packet reaches the client. */
    default void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) ((BlockEntity) this).m_142466_(tag);
    }

    /** Called once the block entity is in a loaded level. */
    default void onLoad() {
    }

    /** Called when its chunk unloads. */
    default void onChunkUnloaded() {
    }

    default ModelData getModelData() {
        return ModelData.EMPTY;
    }
}
