// Stand-in for Flux Networks' flux point block.
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.device.TileFluxPoint;

public class FluxPointBlock extends FluxDeviceBlock {
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TileFluxPoint(pos, state);
    }
}
