/*
 * Item bus block for the input side, built on BlockBus; every ItemBusSize variant creates a
 * TileItemInputBus.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.ItemBusSize;
import garsavel.modularmachinery.common.tiles.TileItemInputBus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInputBus extends BlockBus {

    public BlockInputBus(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockEntity createBlockEntity(ItemBusSize variant, BlockPos pos, BlockState state) {
        // The variant argument is ignored; the tile receives only the position and the state.
        return new TileItemInputBus(pos, state);
    }
}
