/*
 * Bus block that always creates a TileItemOutputBus. createBlockEntity ignores the ItemBusSize
 * variant, so every size gets the same tile class, with pos and state passed straight to its
 * constructor.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.ItemBusSize;
import garsavel.modularmachinery.common.tiles.TileItemOutputBus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockOutputBus extends BlockBus {

    public BlockOutputBus(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntity createBlockEntity(ItemBusSize variant, BlockPos pos, BlockState state) {
        return new TileItemOutputBus(pos, state);
    }
}
