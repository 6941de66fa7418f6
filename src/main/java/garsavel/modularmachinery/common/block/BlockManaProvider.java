/*
 * Mana provider block whose tile and interaction depend on whether "botania" is loaded. The input
 * flag picks the provider name passed to the parent and is also handed to ManaRegistration.create.
 * On interaction, when f_46443_ is false, ManaRegistration describes the block to the player, or a
 * message says botania is required.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.integration.botania.ManaRegistration;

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

public final class BlockManaProvider extends BlockModularMagicPlaceholder {

    /**
     * Fixed at construction; it also selects between the two provider names.
     */
    private final boolean input;

    public BlockManaProvider(BlockBehaviour.Properties properties, boolean input) {
        super(properties, input ? "blockmanaproviderinput" : "blockmanaprovideroutput");
        this.input = input;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Without "botania" no tile is created, so ManaRegistration is only reached when that mod
        // is present.
        return ModList.get().isLoaded("botania") ? ManaRegistration.create(pos, state, input) : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_) {
            if (ModList.get().isLoaded("botania")) {
                ManaRegistration.describe(level, pos, player);
            } else {
                player.m_5661_(Component.m_237115_("message.modularmachinery.mana.requires_botania"), true);
            }
        }
        // The result comes from m_19078_ on the same flag, whichever branch ran.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
