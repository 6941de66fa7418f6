// Stand-in for Flux Networks' flux plug block.
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.device.TileFluxPlug;

public class FluxPlugBlock extends FluxDeviceBlock {
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TileFluxPlug(pos, state);
    }
}
