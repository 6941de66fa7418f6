// Stand-in for Flux Networks' connector to blocks with the Forge Energy capability.
package sonar.fluxnetworks.common.integration.energy;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;

public final class ForgeEnergyConnector implements IBlockEnergyConnector {
    public static final ForgeEnergyConnector INSTANCE = new ForgeEnergyConnector();

    private ForgeEnergyConnector() {
    }

    public boolean canConnect(BlockEntity target, Direction side) {
        return target.getCapability(ForgeCapabilities.ENERGY, side).isPresent();
    }

    @Override
    public long sendTo(long amount, BlockEntity target, Direction side) {
        int offer = (int) Math.min(amount, Integer.MAX_VALUE);
        return target.getCapability(ForgeCapabilities.ENERGY, side)
                .map(storage -> storage.canReceive() ? storage.receiveEnergy(offer, false) : 0).orElse(0);
    }
}
