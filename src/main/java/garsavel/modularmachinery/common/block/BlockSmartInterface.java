/*
 * Smart interface block with a TYPE enum variant that defaults to NUMBER, each variant backed by a
 * TileSmartInterface. A ticker calling the tile's tick is supplied only when m_5776_ is false.
 * Interaction opens MenuSmartInterface for the tile through NetworkHooks. Only the block position
 * goes into the open data, whereas the parallel controller writes tile data.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.SmartInterfaceType;
import garsavel.modularmachinery.common.menu.MenuSmartInterface;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;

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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class BlockSmartInterface extends BlockVariantComponent<SmartInterfaceType> {

    /**
     * Shared by the default state and by variantProperty.
     */
    public static final EnumProperty<SmartInterfaceType> TYPE = SmartInterfaceType.createProperty();

    public BlockSmartInterface(BlockBehaviour.Properties properties) {
        super(properties);
        // NUMBER is the default TYPE.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, SmartInterfaceType.NUMBER));
    }

    @Override
    protected EnumProperty<SmartInterfaceType> variantProperty() {
        return TYPE;
    }

    @Override
    protected BlockEntity createBlockEntity(SmartInterfaceType variant, BlockPos pos, BlockState state) {
        // The variant is ignored; every type gets the same tile class.
        return new TileSmartInterface(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker when m_5776_ is true, so tick only runs with that flag false.
        if (level.m_5776_()) {
            return null;
        } else {
            return (lvl, pos, st, be) -> {
                // The same lambda is returned for every type; the instanceof check skips tiles of
                // any other class.
                if (be instanceof TileSmartInterface tile) {
                    tile.tick();
                }
            };
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // The menu opens only when f_46443_ is false, the player is a ServerPlayer and the tile at
        // pos is a TileSmartInterface.
        if (!level.f_46443_ && player instanceof ServerPlayer sp
                && level.m_7702_(pos) instanceof TileSmartInterface ct) {
            // The open data is just pos, written by m_130064_, while the menu built here receives
            // the tile directly.
            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider((id, inv, p) ->
                            MenuSmartInterface.forInterface(id, inv, ct),
                            Component.m_237115_("gui.modularmachinery.smart_interface")),
                    buf -> buf.m_130064_(pos));
        }
        // SUCCESS is returned even when nothing opened.
        return InteractionResult.SUCCESS;
    }
}
