/*
 * Fluid input hatch: a fluid tank with the INPUT direction whose capacity comes from the SIZE
 * property of its block state, read once when the tile is built.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.block.BlockFluidInputHatch;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TileFluidInputHatch extends TileFluidTank {

    public TileFluidInputHatch(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.FLUID_INPUT_HATCH, pos, state, IOType.INPUT, state.m_61143_(BlockFluidInputHatch.SIZE).getCapacity());
    }

}
