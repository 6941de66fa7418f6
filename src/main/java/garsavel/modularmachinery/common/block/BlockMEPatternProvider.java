/*
 * Block for an ME pattern provider, whose tile is built through MEBusTiles. On interaction it
 * passes when "ae2" is not loaded. Otherwise it tries settings handling first and then opening the
 * provider menu; the first to succeed decides the result, and PASS is returned when neither does.
 * Unlike the mirror block, the hand is not filtered here but handed to the settings helper.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.registry.RegistryMEBlockEntities;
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

public class BlockMEPatternProvider extends BlockMEMachineComponent {

    public BlockMEPatternProvider(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    protected BlockEntity createTile(BlockPos pos, BlockState state) {
        return MEBusTiles.createPatternProvider(RegistryMEBlockEntities.ME_PATTERN_PROVIDER, pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!ModList.get().isLoaded("ae2")) {
            return InteractionResult.PASS;
        }
        // The block's m_7705_ value is passed along with the hand. Settings win over the menu, so
        // the menu opens only when this returns false.
        if (MEBusTiles.handlePatternProviderSettings(level, pos, player, hand, state.m_60734_().m_7705_())) {
            return InteractionResult.SUCCESS;
        }
        if (MEBusTiles.openPatternProviderMenu(level, pos, player)) {
            // The result comes from m_19078_ applied to the level's m_5776_ flag.
            return InteractionResult.m_19078_(level.m_5776_());
        }
        return InteractionResult.PASS;
    }
}
