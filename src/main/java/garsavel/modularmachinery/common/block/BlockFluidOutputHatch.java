/*
 * Fluid hatch block for the output side. Every size tier creates a TileFluidOutputHatch; tooltip
 * and interaction behaviour come from BlockFluidHatch.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.FluidHatchSize;
import garsavel.modularmachinery.common.tiles.TileFluidOutputHatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockFluidOutputHatch extends BlockFluidHatch {

    public BlockFluidOutputHatch(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntity createBlockEntity(FluidHatchSize variant, BlockPos pos, BlockState state) {
        // The variant argument is unused; the size is read from the state instead.
        return new TileFluidOutputHatch(pos, state);
    }
}
