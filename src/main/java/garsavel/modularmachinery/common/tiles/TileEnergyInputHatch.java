/*
 * Energy input hatch block entity, registered as ENERGY_INPUT_HATCH with IOType.INPUT and sized
 * from its block state.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.block.BlockEnergyInputHatch;
import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TileEnergyInputHatch extends TileEnergyHatch {

    public TileEnergyInputHatch(BlockPos pos, BlockState state) {
        // getMaxEnergy() and getMaxTransfer() of the EnergyHatchData in the state's SIZE property
        // become the last two TileEnergyHatch constructor arguments, so each size sets its own
        // limits.
        super(RegistryBlockEntities.ENERGY_INPUT_HATCH, pos, state, IOType.INPUT,
                ((EnergyHatchData) state.m_61143_(BlockEnergyInputHatch.SIZE)).getMaxEnergy(),
                ((EnergyHatchData) state.m_61143_(BlockEnergyInputHatch.SIZE)).getMaxTransfer());
    }
}
