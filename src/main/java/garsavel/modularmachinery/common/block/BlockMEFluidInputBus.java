/*
 * ME fluid input bus block whose tile and menu both come from MEBusTiles, with the input flag set.
 * Clicks pass through when ae2 is not loaded. Otherwise a settings transfer with the held item is
 * tried first, and only if it returns false does the fluid input bus menu open.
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

public class BlockMEFluidInputBus extends BlockMEFluidBus {

    public BlockMEFluidInputBus(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity createTile(BlockPos pos, BlockState state) {
        // true selects the input form of the fluid tile in MEBusTiles.createFluid.
        return MEBusTiles.createFluid(true, pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!ModList.get().isLoaded("ae2")) {
            // PASS leaves the click to other handling, since no tile exists without ae2.
            return InteractionResult.PASS;
        }
        // The block's m_7705_ value is passed to the settings transfer. A true result ends the
        // interaction before any menu opens.
        if (MEBusTiles.handleItemBusSettingsTransfer(level, pos, player, hand, state.m_60734_().m_7705_())) {
            return InteractionResult.SUCCESS;
        }
        MEBusTiles.openFluidInputBusMenu(level, pos, player);
        return InteractionResult.SUCCESS;
    }
}
