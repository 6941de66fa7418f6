/*
 * Energy hatch block for the output direction: every tier creates a TileEnergyOutputHatch, the
 * tile class that BlockEnergyHatch's ticker acts on. The tooltip's transfer line uses the transfer
 * key.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.tiles.TileEnergyOutputHatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEnergyOutputHatch extends BlockEnergyHatch {

    public BlockEnergyOutputHatch(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntity createBlockEntity(EnergyHatchData variant, BlockPos pos, BlockState state) {
        // Every tier creates the same tile class; the variant argument is not used.
        return new TileEnergyOutputHatch(pos, state);
    }

    @Override
    protected String transferTipKey() {
        return "tooltip.energyhatch.out.transfer";
    }
}
