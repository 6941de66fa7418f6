/*
 * Shared block behaviour for fluid hatches whose size tier lives in the SIZE state property. A
 * tooltip line is produced only for the tier matching the state, and the TINY tier uses its own
 * key. Using the block first tries a fluid exchange between the held item and the tank through
 * FluidUtil, run inside the tank's withPlayerAccess. Only when that returns false does the server
 * open the fluid hatch menu.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.FluidHatchSize;
import garsavel.modularmachinery.common.menu.MenuFluidHatch;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;

import java.util.Optional;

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
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public abstract class BlockFluidHatch extends BlockVariantComponent<FluidHatchSize> {

    public static final EnumProperty<FluidHatchSize> SIZE = FluidHatchSize.createProperty();

    protected BlockFluidHatch(BlockBehaviour.Properties properties) {
        super(properties);
        // SIZE is paired with NORMAL on the state passed to m_49959_, so an otherwise unchanged
        // hatch reads as NORMAL.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(SIZE, FluidHatchSize.NORMAL));
    }

    @Override
    protected EnumProperty<FluidHatchSize> variantProperty() {
        return SIZE;
    }

    @Override
    @Nullable
    public Component tipLine(BlockState state, String tierName) {
        // An unknown tierName gives an empty Optional and so a null line.
        Optional<FluidHatchSize> resolved = SIZE.m_6215_(tierName);
        // The result is also null when the named tier differs from the state's SIZE, so only the
        // hatch's own tier produces a line.
        if (resolved.isEmpty() || !resolved.get().equals(state.m_61143_(SIZE))) {
            return null;
        }
        FluidHatchSize tier = resolved.get();
        // TINY uses the tooltip.fluidhatch.empty key and every other size uses the tank info key.
        // Both receive getTipValue as their argument.
        return Component.m_237110_(
                tier == FluidHatchSize.TINY ? "tooltip.fluidhatch.empty" : "tooltip.fluidhatch.tank.info",
                tier.getTipValue());
    }

    @Override
    @Nullable
    protected abstract BlockEntity createBlockEntity(FluidHatchSize variant, BlockPos pos, BlockState state);

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockEntity blockEntity = level.m_7702_(pos);
        // The FluidUtil exchange runs through withPlayerAccess, and its boolean result decides the
        // branch. When true, the click is consumed and no menu opens.
        if (blockEntity instanceof TileFluidTank tank && tank.withPlayerAccess(() -> FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.m_82434_()))) {
            // m_19078_ receives f_46443_, so the returned result depends on which side handled the
            // exchange.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // The block entity is looked up again, and the menu opens only for a TileFluidTank, on
            // the server, for a ServerPlayer.
            BlockEntity current = level.m_7702_(pos);
            if (current instanceof TileFluidTank hatch) {
                NetworkHooks.openScreen(serverPlayer,
                        new SimpleMenuProvider(
                                (windowId, inventory, usedPlayer) -> MenuFluidHatch.forHatch(windowId, inventory, hatch),
                                Component.m_237115_("gui.modularmachinery.fluid_hatch")),
                        buffer -> buffer.m_130064_(pos));
            }
        }
        // SUCCESS is returned even when no menu was opened.
        return InteractionResult.SUCCESS;
    }
}
