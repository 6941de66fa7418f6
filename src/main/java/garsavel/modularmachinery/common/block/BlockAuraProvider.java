/*
 * Gives the Nature's Aura provider its block entity and its right-click behaviour, with both going
 * through AuraRegistration when the mod is loaded. The input flag travels to
 * AuraRegistration.create, so one class serves both directions. No ticker is defined here.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.integration.naturesaura.AuraRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fml.ModList;

/**
 * A Nature's Aura provider (input or output, selected by {@link #input}). The optional
 * {@code naturesaura} mod supplies the block entity; without it the block has none and
 * shows a "mod required" hint on interaction.
 */
public final class BlockAuraProvider extends BlockModularMagicPlaceholder {
    private final boolean input;

    public BlockAuraProvider(BlockBehaviour.Properties properties, boolean input) {
        // For example, input true yields "blockauraproviderinput" and false yields
        // "blockauraprovideroutput".
        super(properties, "blockauraprovider" + (input ? "input" : "output"));
        this.input = input;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The mod list is queried on every creation rather than cached. Returning null leaves the
        // block as a plain block with no stored state.
        if (!ModList.get().isLoaded("naturesaura")) {
            return null;
        }
        return AuraRegistration.create(pos, state, input);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Work happens only on the server, where the inspection or the action-bar hint is sent to
        // the player. The client just reports success.
        if (!level.m_5776_()) {
            if (ModList.get().isLoaded("naturesaura")) {
                AuraRegistration.inspect(level, pos, player);
            } else {
                player.m_5661_(Component.m_237115_("message.modularmachinery.aura.required"), true);
            }
        }
        // Success on the client, consume on the server.
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
