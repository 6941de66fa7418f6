// Stand-in for Flux Networks' block energy connector: how a flux point hands energy to the block beside it.
package sonar.fluxnetworks.api.energy;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface IBlockEnergyConnector {
    /** Offers amount to target through its side face; returns what it took. */
    long sendTo(long amount, BlockEntity target, Direction side);
}
