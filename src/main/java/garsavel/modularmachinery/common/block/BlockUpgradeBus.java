/*
 * A variant block whose state carries an UpgradeBusData type, defaulting to NORMAL, and which
 * makes a TileUpgradeBus whatever the variant. Using it on the server opens the upgrade bus menu
 * for the bus at that position and writes the bus's open data into the packet that builds the
 * client menu.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.UpgradeBusData;
import garsavel.modularmachinery.common.menu.MenuUpgradeBus;
import garsavel.modularmachinery.common.tiles.TileUpgradeBus;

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

public class BlockUpgradeBus extends BlockVariantComponent<UpgradeBusData> {

    /**
     * The single property instance that variantProperty() returns, so the default state and the
     * base class use the same property.
     */
    public static final EnumProperty<UpgradeBusData> TYPE = UpgradeBusData.createProperty();

    public BlockUpgradeBus(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, UpgradeBusData.NORMAL));
    }

    @Override
    protected EnumProperty<UpgradeBusData> variantProperty() {
        return TYPE;
    }

    @Override
    protected String tipKey() {
        return "block.modularmachinery.blockupgradebus.tip";
    }

    @Override
    protected BlockEntity createBlockEntity(UpgradeBusData variant, BlockPos pos, BlockState state) {
        // The variant is ignored; every type gets the same block entity.
        return new TileUpgradeBus(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Opens the menu only on the server, for a server player, when the block entity there is
        // an upgrade bus; otherwise nothing opens.
        if (!level.f_46443_ && player instanceof ServerPlayer sp
                && level.m_7702_(pos) instanceof TileUpgradeBus bus) {
            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider((id, inv, p) -> MenuUpgradeBus.forBus(id, inv, bus),
                            Component.m_237115_("gui.modularmachinery.upgrade_bus")),
                    buf -> MenuUpgradeBus.writeOpenData(buf, bus));
        }
        // Both sides return SUCCESS, so the use counts as handled even when no menu opened.
        return InteractionResult.SUCCESS;
    }
}
