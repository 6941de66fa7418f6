/*
 * ME fluid output bus block whose tile and menu come from MEBusTiles, with the input flag cleared.
 * Without ae2 the click passes; with it, the output menu opens directly, with no settings-transfer
 * step as the input bus has.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.tiles.me.MEBusTiles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class BlockMEFluidOutputBus extends BlockMEFluidBus {

    public BlockMEFluidOutputBus(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity createTile(BlockPos pos, BlockState state) {
        // false selects the output form of the fluid tile in MEBusTiles.createFluid.
        return MEBusTiles.createFluid(false, pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!ModList.get().isLoaded("ae2")) {
            return InteractionResult.PASS;
        }
        // Returns SUCCESS after the open call whatever the side, as the input bus does.
        MEBusTiles.openFluidOutputBusMenu(level, pos, player);
        return InteractionResult.SUCCESS;
    }
}
