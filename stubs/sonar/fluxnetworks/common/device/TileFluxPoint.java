// Stand-in for Flux Networks' flux point: draws energy from the network, up to its limit, and hands it to its neighbours.
package sonar.fluxnetworks.common.device;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;
import sonar.fluxnetworks.common.util.EnergyUtils;
import sonar.fluxnetworks.register.RegistryBlocks;

public class TileFluxPoint extends TileFluxDevice {
    public TileFluxPoint(BlockPos pos, BlockState state) {
        super(RegistryBlocks.FLUX_POINT_ENTITY.get(), pos, state);
    }

    /** Energy the point still wants from the network this tick. */
    public long demand() {
        return transfer.room();
    }

    public void fill(long amount) {
        transfer.buffer += amount;
    }

    /** Looks up the neighbours again, then hands the buffer to them, face by face. */
    public void sendToSides() {
        if (f_58857_ != null) {
            for (Direction side : Direction.values()) {
                updateSideTransfer(side, f_58857_.m_7702_(f_58858_.m_121945_(side)));
            }
        }
        for (Map.Entry<Direction, BlockEntity> side : sides.entrySet()) {
            if (transfer.buffer <= 0) {
                return;
            }
            IBlockEnergyConnector connector = EnergyUtils.getConnector(side.getValue(), side.getKey().m_122424_());
            if (connector != null) {
                transfer.buffer -= Math.max(0, Math.min(transfer.buffer,
                        connector.sendTo(transfer.buffer, side.getValue(), side.getKey().m_122424_())));
            }
        }
    }
}
