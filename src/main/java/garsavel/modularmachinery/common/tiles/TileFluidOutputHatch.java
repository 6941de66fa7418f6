/*
 * Fluid output hatch: a fluid tank with the OUTPUT direction whose capacity comes from the SIZE
 * property of its block state, read once when the tile is built.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.block.BlockFluidOutputHatch;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TileFluidOutputHatch extends TileFluidTank {

    public TileFluidOutputHatch(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.FLUID_OUTPUT_HATCH, pos, state, IOType.OUTPUT, state.m_61143_(BlockFluidOutputHatch.SIZE).getCapacity());
    }

}
