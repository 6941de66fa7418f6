/*
 * Selects one of four Blood Magic providers from two flags. Block entity creation and right-click
 * go to BloodMagicRegistration when the bloodmagic mod is loaded. A server-side ticker is attached
 * only for the life essence variants. Every entry point checks the mod list first, so without the
 * mod the block has no block entity, never ticks, and answers clicks with an action-bar hint.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.tiles.base.TileEntityBase;
import garsavel.modularmachinery.integration.bloodmagic.BloodMagicRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fml.ModList;

/**
 * A Blood Magic provider: life essence or will (selected by {@link #life}), input or output.
 * The optional {@code bloodmagic} mod supplies the block entity; only the life essence
 * provider ticks. Without the mod the block shows a "mod required" hint.
 */
public final class BlockBloodMagicProvider extends BlockModularMagicPlaceholder {
    /**
     * True selects life essence, false selects will. This flag also decides whether a ticker is
     * attached.
     */
    private final boolean life;
    private final boolean input;

    public BlockBloodMagicProvider(BlockBehaviour.Properties properties, boolean life, boolean input) {
        // For example, life true with input false yields "blocklifeessenceprovideroutput", and
        // life false with input true yields "blockwillproviderinput".
        super(properties, "block" + (life ? "lifeessence" : "will") + "provider" + (input ? "input" : "output"));
        this.life = life;
        this.input = input;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        if (!ModList.get().isLoaded("bloodmagic")) {
            return null;
        }
        // Both flags are passed on, so the registration side picks the block entity type for the
        // chosen variant.
        return BloodMagicRegistration.create(pos, state, life, input);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Any one of client side, a will provider or the missing mod returns null. Only life
        // essence providers on a server with the mod loaded tick.
        if (level.m_5776_() || !life || !ModList.get().isLoaded("bloodmagic")) {
            return null;
        }
        return (world, pos, blockState, tile) -> {
            // Block entities that are not TileEntityBase are skipped rather than cast.
            if (tile instanceof TileEntityBase base) {
                base.tick();
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_()) {
            if (ModList.get().isLoaded("bloodmagic")) {
                // Unlike the inspect calls of the other providers, this opens something through
                // BloodMagicRegistration, run on the server only.
                BloodMagicRegistration.open(level, pos, player);
            } else {
                player.m_5661_(Component.m_237115_("message.modularmachinery.bloodmagic.required"), true);
            }
        }
        // Success on the client, consume on the server, whichever branch ran.
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
