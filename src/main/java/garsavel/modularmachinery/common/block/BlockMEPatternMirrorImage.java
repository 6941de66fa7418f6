/*
 * Block for a pattern mirror tile. Its tile is built through MEBusTiles. On interaction it either
 * lets MEBusTiles apply settings or tells the player which provider position the mirror is bound
 * to. The interaction passes unless the "ae2" mod is loaded and the main hand is used. When
 * f_46443_ is set it returns SUCCESS before any settings or tile access. The tooltip gains one
 * translated line, and the empty m_6240_ override stops the inherited version from running.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.registry.RegistryMEBlockEntities;
import garsavel.modularmachinery.common.tiles.me.MEBusTiles;
import garsavel.modularmachinery.common.tiles.me.TileMEPatternMirrorImage;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class BlockMEPatternMirrorImage extends BlockMEMachineComponent {

    public BlockMEPatternMirrorImage(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    protected BlockEntity createTile(BlockPos pos, BlockState state) {
        // Construction is delegated to MEBusTiles, using the registered ME_PATTERN_MIRROR type.
        return MEBusTiles.createPatternMirror(RegistryMEBlockEntities.ME_PATTERN_MIRROR, pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // This check comes first, so no MEBusTiles or tile code runs when "ae2" is absent.
        if (!ModList.get().isLoaded("ae2")) {
            return InteractionResult.PASS;
        }
        // Only main-hand calls go on, so the off-hand call reaches nothing below.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Settings handling takes priority: when it reports true, no bound-position message is
        // sent.
        if (MEBusTiles.handlePatternMirrorSettings(level, pos, player, hand)) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof TileMEPatternMirrorImage mirror) {
            BlockPos boundPos = mirror.getProviderPos();
            // A null provider position means the mirror is unbound, and tip0 is sent with no
            // arguments. Otherwise tip1 gets the x, y and z of the bound position as three format
            // arguments.
            if (boundPos == null) {
                player.m_5661_(Component.m_237115_("message.blockmepatternprovider.tip0"), false);
            } else {
                player.m_5661_(Component.m_237110_("message.blockmepatternprovider.tip1", boundPos.m_123341_(), boundPos.m_123342_(), boundPos.m_123343_()), false);
            }
            return InteractionResult.SUCCESS;
        }
        // Reached when the tile at pos is missing or is not a TileMEPatternMirrorImage.
        return InteractionResult.PASS;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.mepatternmirrorimage"));
    }

    @Override
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Skips the default harvest and inventory drops.
    }
}
