/*
 * Energy hatch block for the input direction: every tier creates a TileEnergyInputHatch, and the
 * tooltip's transfer line uses the accept key.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.tiles.TileEnergyInputHatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEnergyInputHatch extends BlockEnergyHatch {

    public BlockEnergyInputHatch(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntity createBlockEntity(EnergyHatchData variant, BlockPos pos, BlockState state) {
        // The variant argument is not used. The tile receives only the position and the state,
        // which carries SIZE.
        return new TileEnergyInputHatch(pos, state);
    }

    @Override
    protected String transferTipKey() {
        return "tooltip.energyhatch.in.accept";
    }
}
