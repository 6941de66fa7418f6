/*
 * Controller block for factory machines: each placement creates a TileFactoryController. On the
 * server side, every tick is handed to FactoryTicker.tick along with that tile. Using the block on
 * the server opens the factory controller menu bound to the tile and sends the position with the
 * open request. The machine name given at construction goes straight to BlockController.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.menu.MenuFactoryController;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class BlockFactoryController extends BlockController {

    public BlockFactoryController(BlockBehaviour.Properties properties) {
        // The one-argument form forwards a null machine name to the two-argument constructor.
        this(properties, null);
    }

    public BlockFactoryController(BlockBehaviour.Properties properties, String machine) {
        super(properties, machine);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TileFactoryController(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when m_5776_ is true, so FactoryTicker runs only on the other
        // side.
        if (level.m_5776_()) {
            return null;
        }
        // Unlike the energy hatch, this ticker is returned for any block entity type. The
        // instanceof check then skips entities that are not factory controllers.
        return (lvl, pos, st, be) -> {
            if (be instanceof TileFactoryController factory) {
                FactoryTicker.tick(lvl, pos, factory);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The menu opens only when f_46443_ is false and the player is a ServerPlayer; the method
        // returns SUCCESS either way.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            // If the block entity is missing or of another class, no screen opens.
            if (blockEntity instanceof TileFactoryController factory) {
                NetworkHooks.openScreen(serverPlayer,
                        new SimpleMenuProvider(
                                (windowId, inventory, usedPlayer) -> MenuFactoryController.forController(windowId, inventory, factory),
                                Component.m_237115_("gui.modularmachinery.factory_controller")),
                        buffer -> buffer.m_130064_(pos));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
