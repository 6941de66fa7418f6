/*
 * ME item bus block whose Direction chooses between the input and output tile and menu from
 * MEBusTiles. Without ae2, BlockMEMachineComponent creates no tile and clicks pass. For both
 * directions, a settings transfer with the held item is tried first, and only if it returns false
 * does that direction's menu open.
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

public class BlockMEItemBus extends BlockMEMachineComponent {

    /**
     * Fixed at construction: INPUT maps to the true flag for MEBusTiles.create and OUTPUT to
     * false.
     */
    public enum Direction {
        INPUT,
        OUTPUT
    }

    private final Direction direction;

    public BlockMEItemBus(BlockBehaviour.Properties properties, Direction direction) {
        super(properties);
        this.direction = direction;
    }

    public Direction getBusDirection() {
        return this.direction;
    }

    @Override
    @Nullable
    protected BlockEntity createTile(BlockPos pos, BlockState state) {
        return MEBusTiles.create(this.direction == Direction.INPUT, pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!ModList.get().isLoaded("ae2")) {
            // PASS leaves the click to other handling when ae2 is absent.
            return InteractionResult.PASS;
        }
        // Both branches try the same settings transfer and differ only in which menu opens
        // afterwards.
        if (this.direction == Direction.INPUT) {
            if (MEBusTiles.handleItemBusSettingsTransfer(level, pos, player, hand, state.m_60734_().m_7705_())) {
                return InteractionResult.SUCCESS;
            }
            MEBusTiles.openItemInputBusMenu(level, pos, player);
        } else {
            if (MEBusTiles.handleItemBusSettingsTransfer(level, pos, player, hand, state.m_60734_().m_7705_())) {
                return InteractionResult.SUCCESS;
            }
            MEBusTiles.openItemOutputBusMenu(level, pos, player);
        }
        // SUCCESS is returned after a menu open is requested, whatever the side.
        return InteractionResult.SUCCESS;
    }
}
