// Stand-in for Flux Networks' energy utilities (sonar.fluxnetworks.common.util.EnergyUtils).
package sonar.fluxnetworks.common.util;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;
import sonar.fluxnetworks.common.integration.energy.FNEnergyConnector;
import sonar.fluxnetworks.common.integration.energy.ForgeEnergyConnector;

public final class EnergyUtils {
    private EnergyUtils() {
    }

    /** The connector for target's side face: Flux Networks energy first, then Forge Energy; null for neither. */
    public static IBlockEnergyConnector getConnector(BlockEntity target, Direction side) {
        if (target == null || target.m_58901_()) {
            return null;
        }
        if (FNEnergyConnector.INSTANCE.canConnect(target, side)) {
            return FNEnergyConnector.INSTANCE;
        }
        return ForgeEnergyConnector.INSTANCE.canConnect(target, side) ? ForgeEnergyConnector.INSTANCE : null;
    }
}
