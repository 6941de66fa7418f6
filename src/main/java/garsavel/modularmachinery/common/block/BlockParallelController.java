/*
 * Parallel controller block with a TYPE enum variant that defaults to NORMAL. Every variant gets a
 * TileParallelController, and the tip text is keyed by tipKey. On interaction, NetworkHooks opens
 * a menu built from the tile when three checks hold. writeOpenData fills the buffer sent along
 * with the menu, and every path returns SUCCESS.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.ParallelControllerData;
import garsavel.modularmachinery.common.menu.MenuParallelController;
import garsavel.modularmachinery.common.tiles.TileParallelController;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class BlockParallelController extends BlockVariantComponent<ParallelControllerData> {

    /**
     * Built once by ParallelControllerData.createProperty and returned from variantProperty, so
     * the default state and the variant lookup share this instance.
     */
    public static final EnumProperty<ParallelControllerData> TYPE = ParallelControllerData.createProperty();

    public BlockParallelController(BlockBehaviour.Properties properties) {
        super(properties);
        // Sets NORMAL as the TYPE of the default state.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, ParallelControllerData.NORMAL));
    }

    @Override
    protected EnumProperty<ParallelControllerData> variantProperty() {
        return TYPE;
    }

    @Override
    protected String tipKey() {
        return "block.modularmachinery.blockparallelcontroller.tip";
    }

    @Override
    protected BlockEntity createBlockEntity(ParallelControllerData variant, BlockPos pos, BlockState state) {
        // The variant is unused; all types share one tile class.
        return new TileParallelController(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // f_46443_ must be false, the player a ServerPlayer, and the tile at pos a
        // TileParallelController; if any check fails, nothing opens.
        if (!level.f_46443_ && player instanceof ServerPlayer sp
                && level.m_7702_(pos) instanceof TileParallelController ct) {
            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider((id, inv, p) ->
                            MenuParallelController.forController(id, inv, ct),
                            Component.m_237115_("gui.modularmachinery.parallel_controller")),
                    buf -> MenuParallelController.writeOpenData(buf, ct));
        }
        // SUCCESS is returned even when no menu opened.
        return InteractionResult.SUCCESS;
    }
}
