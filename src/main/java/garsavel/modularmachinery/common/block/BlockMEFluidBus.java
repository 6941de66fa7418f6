/*
 * Abstract base for ME fluid bus blocks. It only re-declares createTile as abstract and nullable,
 * leaving subclasses to choose the tile, while BlockMEMachineComponent decides whether createTile
 * is called at all.
 */
package garsavel.modularmachinery.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class BlockMEFluidBus extends BlockMEMachineComponent {

    protected BlockMEFluidBus(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    protected abstract BlockEntity createTile(BlockPos pos, BlockState state);
}
