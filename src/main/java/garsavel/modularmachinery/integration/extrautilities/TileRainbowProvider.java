/*
 * A machine component block entity, always reported as an input, that asks RainbowIntegration
 * whether a running rainbow generator sits near its own position in its level. It keeps no state,
 * so each isRunning call repeats the scan.
 */
package garsavel.modularmachinery.integration.extrautilities;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class TileRainbowProvider extends TileMachineComponent {
    public TileRainbowProvider(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(() -> type, pos, state);
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    public boolean isRunning() {
        return RainbowIntegration.isRunning(this.f_58857_, this.f_58858_);
    }
}
