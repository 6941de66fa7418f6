/*
 * Fluid hatch block for the input side. Every size tier creates a TileFluidInputHatch; tooltip and
 * interaction behaviour come from BlockFluidHatch.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.FluidHatchSize;
import garsavel.modularmachinery.common.tiles.TileFluidInputHatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockFluidInputHatch extends BlockFluidHatch {

    public BlockFluidInputHatch(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntity createBlockEntity(FluidHatchSize variant, BlockPos pos, BlockState state) {
        // The variant is not passed on; the tile gets only the position and the state.
        return new TileFluidInputHatch(pos, state);
    }
}
