// Stand-in for Flux Networks' device block entity: network membership, transfer buffer and the blocks on each side.
package sonar.fluxnetworks.common.device;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.connection.FluxNetwork;

public abstract class TileFluxDevice extends BlockEntity {
    protected final TransferHandler transfer = new TransferHandler();
    /** The block entity beside each face, as last reported. */
    protected final Map<Direction, BlockEntity> sides = new EnumMap<>(Direction.class);
    private FluxNetwork network;

    protected TileFluxDevice(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TransferHandler getTransferHandler() {
        return transfer;
    }

    public FluxNetwork getNetwork() {
        return network;
    }

    /** Joins network, leaving the current one; false for no network or a removed device. */
    public boolean connect(FluxNetwork network) {
        if (network == null || m_58901_()) {
            return false;
        }
        disconnect();
        this.network = network;
        network.join(this);
        return true;
    }

    public void disconnect() {
        if (network != null) {
            network.leave(this);
            network = null;
        }
    }

    public void updateSideTransfer(Direction side, BlockEntity neighbour) {
        if (neighbour == null) {
            sides.remove(side);
        } else {
            sides.put(side, neighbour);
        }
    }

    @Override
    public void m_7651_() {
        disconnect();
        super.m_7651_();
    }
}
