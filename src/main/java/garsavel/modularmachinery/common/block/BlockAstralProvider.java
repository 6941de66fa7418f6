/*
 * Connects one block class to the astral integration in three places: block entity creation, a
 * server-side ticker and right-click handling. Each of these first checks
 * AstralIntegration.available(). Without the integration, the block has no block entity, never
 * ticks and only answers clicks with a hint. A sneaking click with the linking tool unlinks the
 * position through AstralRegistration. Any other click inspects it. Both actions run on the server
 * only.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.integration.AstralIntegration;
import garsavel.modularmachinery.common.tiles.base.TileEntityBase;
import garsavel.modularmachinery.integration.astral.AstralRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A provider block whose {@link #kind} selects input (0), output (1) or constellation (2).
 * The block entity and ticking come from the astral integration when it is available;
 * the constellation provider does not tick.
 */
public final class BlockAstralProvider extends BlockModularMagicPlaceholder {
    /**
     * Passed unchanged to AstralRegistration.create, so the integration builds the matching block
     * entity from the same number that chose the registry name.
     */
    private final int kind;

    public BlockAstralProvider(BlockBehaviour.Properties properties, int kind) {
        // The nested ternary maps 0 and 1 to the input and output names. Any other value falls
        // through to the constellation name, not only 2.
        super(properties, kind == 0 ? "blockstarlightproviderinput"
                : kind == 1 ? "blockstarlightprovideroutput" : "blockconstellationprovider");
        this.kind = kind;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The null branch leaves the block without a block entity, which is why the ticker below
        // also checks availability before ticking anything.
        return AstralIntegration.available()
                ? AstralRegistration.create(pos, state, kind)
                : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels, kind 2 and a missing integration all get no ticker, so tick() only ever
        // runs server-side on input and output providers.
        if (level.m_5776_() || kind == 2 || !AstralIntegration.available()) {
            return null;
        }
        return (world, pos, blockState, tile) -> {
            // The pattern check ignores block entities that are not TileEntityBase, so a block
            // entity of another type at this position is skipped instead of failing a cast.
            if (tile instanceof TileEntityBase base) {
                base.tick();
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!AstralIntegration.available()) {
            if (!level.m_5776_()) {
                // The final true argument shows the hint in the action bar rather than in chat.
                player.m_5661_(Component.m_237115_("message.modularmachinery.starlight.requires_mod"), true);
            }
            // Gives success on the client and consume on the server, so the hand swings while only
            // the server sent the message.
            return InteractionResult.m_19078_(level.m_5776_());
        }
        ItemStack held = player.m_21120_(hand);
        if (AstralRegistration.isLinkingTool(held)) {
            // The linking tool only unlinks while sneaking; otherwise the click is passed on.
            if (!player.m_6144_()) {
                // Passing lets the held tool's own use handling take the click when not sneaking.
                return InteractionResult.PASS;
            }
            if (!level.m_5776_()) {
                AstralRegistration.unlink(level, pos, player);
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        if (!level.m_5776_()) {
            AstralRegistration.inspect(level, pos, player);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
