/*
 * Exposes the demon will held in the chunk around this tile's position, with every call delegating
 * to WorldDemonWillHandler for the tile's level and position, so all providers in one chunk share
 * one pool. The input flag only selects the IO type reported to machines; take and add work the
 * same on either kind.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import wayoftime.bloodmagic.api.compat.EnumDemonWillType;
import wayoftime.bloodmagic.demonaura.WorldDemonWillHandler;

public final class TileWillProvider extends TileMachineComponent {

    private final boolean input;

    public TileWillProvider(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean input) {
        super(() -> type, pos, state);
        this.input = input;
    }

    @Override
    public IOType getIOType() { return input ? IOType.INPUT : IOType.OUTPUT; }

    public double amount(EnumDemonWillType type) {
        return WorldDemonWillHandler.getCurrentWill(f_58857_, f_58858_, type);
    }

    public double take(EnumDemonWillType type, double amount, boolean simulate) {
        // The handler's last argument means "actually do it", so simulate is negated. The amount
        // that was or would be drained is returned.
        return WorldDemonWillHandler.drainWill(f_58857_, f_58858_, type, amount, !simulate);
    }

    public double add(EnumDemonWillType type, double amount, boolean simulate) {
        return WorldDemonWillHandler.fillWill(f_58857_, f_58858_, type, amount, !simulate);
    }
}
