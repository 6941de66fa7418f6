/*
 * Rainbow provider block whose tile and messages depend on RainbowIntegration.available(). When
 * that holds, the tile comes from the BlockEntityType held by RainbowRegistration.PROVIDER;
 * otherwise no tile is made. On interaction, when f_46443_ is false, it sends one of three
 * translated messages: mod required, running, or stopped. The last two depend on
 * RainbowIntegration.isRunning at pos.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.integration.extrautilities.RainbowIntegration;
import garsavel.modularmachinery.integration.extrautilities.RainbowRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockRainbowProvider extends BlockModularMagicPlaceholder {

    public BlockRainbowProvider(BlockBehaviour.Properties properties) {
        super(properties, "blockrainbowprovider");
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The PROVIDER value is cast to BlockEntityType so m_155264_ can build the tile. .get() is
        // only reached when available() is true.
        return RainbowIntegration.available()
                ? ((BlockEntityType<?>) RainbowRegistration.PROVIDER.get()).m_155264_(pos, state)
                : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_) {
            // Availability is checked first, so isRunning is never called while the integration is
            // unavailable.
            String key = !RainbowIntegration.available()
                    ? "message.modularmachinery.rainbow.requires_mod"
                    : RainbowIntegration.isRunning(level, pos)
                            ? "message.modularmachinery.rainbow.running"
                            : "message.modularmachinery.rainbow.stopped";
            player.m_5661_(Component.m_237115_(key), true);
        }
        // The result is the same whichever message was chosen.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
