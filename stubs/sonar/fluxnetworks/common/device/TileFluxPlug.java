// Stand-in for Flux Networks' flux plug: takes energy pushed in from its neighbours into the network, up to its limit.
package sonar.fluxnetworks.common.device;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.register.RegistryBlocks;

public class TileFluxPlug extends TileFluxDevice implements IFNEnergyStorage {
    private LazyOptional<IFNEnergyStorage> storage = LazyOptional.of(() -> this);

    public TileFluxPlug(BlockPos pos, BlockState state) {
        super(RegistryBlocks.FLUX_PLUG_ENTITY.get(), pos, state);
    }

    /** Hands over up to amount from the buffer to the network. */
    public long drain(long amount) {
        long taken = Math.min(Math.max(0, amount), transfer.buffer);
        transfer.buffer -= taken;
        return taken;
    }

    @Override
    public long receiveEnergyL(long amount, boolean simulate) {
        if (getNetwork() == null || amount <= 0) {
            return 0;
        }
        long accepted = Math.min(amount, transfer.room());
        if (!simulate) {
            transfer.buffer += accepted;
        }
        return accepted;
    }

    @Override
    public long extractEnergyL(long amount, boolean simulate) {
        return 0;
    }

    @Override
    public long getEnergyStoredL() {
        return transfer.buffer;
    }

    @Override
    public long getMaxEnergyStoredL() {
        return transfer.getLimit();
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return getNetwork() != null;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Only the Flux Networks capability is offered here, while the real plug also accepts
        // Forge Energy.
        return cap == FluxCapabilities.FN_ENERGY_STORAGE ? storage.cast() : super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        storage.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        storage = LazyOptional.of(() -> this);
    }
}
