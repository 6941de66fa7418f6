/*
 * ME gas bus block for either direction, chosen by a constructor flag, which needs three mods
 * loaded. When all three are present, tile creation and menu opening go through
 * GasBusRegistration. When any is missing, no tile is created and using the block sends a
 * dependency message instead.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.integration.appmek.GasBusRegistration;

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

public final class BlockMEGasBus extends BlockMachineComponent {

    /**
     * True for an input bus; forwarded to GasBusRegistration.create.
     */
    private final boolean input;

    public BlockMEGasBus(BlockBehaviour.Properties properties, boolean input) {
        super(properties);
        this.input = input;
    }

    public static boolean available() {
        // ae2, mekanism and appmek must all be loaded; any one missing makes the bus inert.
        return ModList.get().isLoaded("ae2")
                && ModList.get().isLoaded("mekanism")
                && ModList.get().isLoaded("appmek");
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The tile is null when the dependencies are missing, so the block then has no block
        // entity.
        return available() ? GasBusRegistration.create(pos, state, input) : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (!available()) {
            // The message is sent only when m_5776_ is false, with true as the second argument to
            // m_5661_.
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237115_("message.modularmachinery.gas_bus.dependencies"), true);
            }
            // Both branches return m_19078_ of m_5776_, so the result depends on the side in the
            // same way whether or not the bus is usable.
            return InteractionResult.m_19078_(level.m_5776_());
        }
        if (!level.m_5776_()) {
            // GasBusRegistration.open is called only when m_5776_ is false.
            GasBusRegistration.open(level, pos, player, hand);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
