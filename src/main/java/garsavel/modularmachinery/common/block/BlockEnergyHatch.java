/*
 * Shared block behaviour for energy hatches whose tier is held in the SIZE block-state property.
 * Tooltip lines are built only for the tier that matches the state, and only when
 * EnergyDisplayUtil allows FE display. Subclasses supply the key for the transfer line. On the
 * server side, output hatches get a ticker that calls step on their tile. Using the block opens
 * the energy hatch menu for the tile at that position, and the position is written into the open
 * request.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.client.util.EnergyDisplayUtil;
import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.menu.MenuEnergyHatch;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.TileEnergyOutputHatch;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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

public abstract class BlockEnergyHatch extends BlockVariantComponent<EnergyHatchData> {

    /**
     * One property serves every energy hatch block. variantProperty returns it, so the base class
     * reads and writes tiers through it.
     */
    public static final EnumProperty<EnergyHatchData> SIZE = EnergyHatchData.createProperty();

    protected BlockEnergyHatch(BlockBehaviour.Properties properties) {
        super(properties);
        // SIZE is paired with NORMAL on the state passed to m_49959_, so a hatch whose state is
        // otherwise unchanged reads as the NORMAL tier.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(SIZE, EnergyHatchData.NORMAL));
    }

    @Override
    protected EnumProperty<EnergyHatchData> variantProperty() {
        return SIZE;
    }

    @Override
    public List<Component> tipLines(BlockState state, String tierName) {
        // tierName is looked up among the property's values by m_6215_. An unknown name gives an
        // empty Optional and so no lines.
        Optional<EnergyHatchData> resolved = SIZE.m_6215_(tierName);
        // Lines are returned only when the named tier equals the state's own SIZE. Asking for any
        // other tier than the one this state holds yields an empty list.
        if (resolved.isEmpty() || !resolved.get().equals(state.m_61143_(SIZE))) {
            return List.of();
        }
        if (!EnergyDisplayUtil.displayFETooltip()) {
            return List.of();
        }
        EnergyHatchData tier = resolved.get();
        // The first line shows capacity from getMaxEnergy. The second takes its key from
        // transferTipKey and getMaxTransfer as its argument.
        return List.of(
                Component.m_237110_("tooltip.energyhatch.storage", tier.getMaxEnergy()),
                Component.m_237110_(transferTipKey(), tier.getMaxTransfer()));
    }

    /**
     * Translation key for the second tooltip line; the input and output subclasses return
     * different keys.
     */
    protected abstract String transferTipKey();

    @Override
    @Nullable
    protected abstract BlockEntity createBlockEntity(EnergyHatchData variant, BlockPos pos, BlockState state);

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when m_5776_ is true, so step is never called on that side.
        if (level.m_5776_()) {
            return null;
        }
        // Only the ENERGY_OUTPUT_HATCH type gets a ticker; input hatches and every other type fall
        // through to the null below.
        if (type == RegistryBlockEntities.ENERGY_OUTPUT_HATCH.get()) {
            return (tickLevel, pos, tickState, blockEntity) -> {
                // If the entity is not a TileEnergyOutputHatch or the level is not a ServerLevel,
                // that tick does nothing.
                if (blockEntity instanceof TileEnergyOutputHatch hatch && tickLevel instanceof ServerLevel serverLevel) {
                    hatch.step(serverLevel, pos);
                }
            };
        }
        return null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The menu opens only when f_46443_ is false and the player is a ServerPlayer; otherwise
        // nothing opens, but SUCCESS is still returned.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof TileEnergyHatch hatch) {
                // The position written into the extra-data buffer lets the receiving side find the
                // same hatch when it builds its copy of the menu.
                NetworkHooks.openScreen(serverPlayer,
                        new SimpleMenuProvider(
                                (windowId, inventory, usedPlayer) -> MenuEnergyHatch.forHatch(windowId, inventory, hatch),
                                Component.m_237115_("gui.modularmachinery.energy_hatch")),
                        buffer -> buffer.m_130064_(pos));
            }
        }
        // SUCCESS is returned on both sides, even when no TileEnergyHatch was found at the
        // position.
        return InteractionResult.SUCCESS;
    }
}
