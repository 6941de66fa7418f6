// Stand-in for Flux Networks' device block (sonar.fluxnetworks.common.block.FluxDeviceBlock): the base of plug and
// point; a right click connects the device to the player's first network, made for them when they have none, as the
// network configurator connects devices.
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileFluxDevice;

public abstract class FluxDeviceBlock extends Block implements EntityBlock {
    protected FluxDeviceBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }

    /**
     * A right click here connects the device to a network, unlike Flux Networks, where it opens
     * the device's screen.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof TileFluxDevice device)) return InteractionResult.PASS;
        FluxNetworkData data = FluxNetworkData.getInstance();
        FluxNetwork network = data.getAllNetworks().stream()
                .filter(n -> player.m_20148_().equals(n.getOwnerUUID())).findFirst()
                .orElseGet(() -> data.createNetwork(player, player.m_6302_() + "'s Network", 0x2BB3FF, SecurityLevel.PUBLIC, ""));
        device.connect(network);
        player.m_213846_(Component.m_237113_("Connected to flux network " + network.getNetworkID()
                + " \"" + network.getNetworkName() + "\""));
        return InteractionResult.CONSUME;
    }
}
