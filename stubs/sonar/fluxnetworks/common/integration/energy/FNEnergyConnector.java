// Stand-in for Flux Networks' connector to blocks with the Flux Networks energy capability.
package sonar.fluxnetworks.common.integration.energy;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;

public final class FNEnergyConnector implements IBlockEnergyConnector {
    public static final FNEnergyConnector INSTANCE = new FNEnergyConnector();

    private FNEnergyConnector() {
    }

    public boolean canConnect(BlockEntity target, Direction side) {
        return target.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, side).isPresent();
    }

    @Override
    public long sendTo(long amount, BlockEntity target, Direction side) {
        return target.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, side)
                .map(storage -> storage.canReceive() ? storage.receiveEnergyL(amount, false) : 0L).orElse(0L);
    }
}
