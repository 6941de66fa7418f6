/*
 * Holds one Forge EnergyStorage sized by the constructor and exposes it to the world through the
 * ENERGY capability as a wrapper. Energy can arrive by two routes: the capability wrapper, and
 * consumeInternal/produceInternal for the machine. Both routes end in the inner storage's
 * receiveEnergy/extractEnergy, which mark the tile dirty. As a result, every real transfer reaches
 * saving in the same way. The capability optional must be invalidated and rebuilt in step with
 * invalidateCaps/reviveCaps, because holders keep the one they were given.
 */
package garsavel.modularmachinery.common.tiles.base;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Energy hatch: the external IEnergyStorage view is gated by this hatch's IOType
// (INPUT -> receive-only, OUTPUT -> extract-only, otherwise neither) so a hatch can only be
// filled or drained in its declared direction. Internal machine consume/produce bypass the gate.
// The stored energy is persisted in the BlockEntity NBT.
public abstract class TileEnergyHatch extends TileMachineComponent {
    private final IOType ioType;
    private final EnergyStorage energy;
    /**
     * Built on first resolve; reviveCaps makes a new one because an invalidated LazyOptional
     * cannot be reused.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(this::externalView);

    protected TileEnergyHatch(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state,
                              IOType ioType, int capacity, int maxTransfer) {
        super(type, pos, state);
        this.ioType = ioType;
        // The same maxTransfer caps both directions: with capacity 10000 and maxTransfer 1000,
        // receiving 5000 into an empty store adds only 1000.
        this.energy = createStorage(capacity, maxTransfer);
    }

    private EnergyStorage createStorage(int capacity, int maxTransfer) {
        // Permissive inner storage; the externally-visible IEnergyStorage applies the IOType gate.
        return new EnergyStorage(capacity, maxTransfer, maxTransfer) {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                int received = super.receiveEnergy(maxReceive, simulate);
                // Marking dirty only on a real, non-simulated change means simulated probes and
                // transfers that moved nothing never mark the chunk for saving.
                if (received > 0 && !simulate) m_6596_();
                return received;
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                int extracted = super.extractEnergy(maxExtract, simulate);
                if (extracted > 0 && !simulate) m_6596_();
                return extracted;
            }
        };
    }

    // External (capability-exposed) view: direction is dictated by the IO type.
    private IEnergyStorage externalView() {
        // canIn and canOut are fixed when the view is built; ioType is final, so a rebuilt view
        // gives the same answers.
        final boolean canIn = ioType == IOType.INPUT;
        final boolean canOut = ioType == IOType.OUTPUT;
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                // A refused direction returns 0 rather than failing, so a pipe simply moves
                // nothing.
                return canIn ? energy.receiveEnergy(maxReceive, simulate) : 0;
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                return canOut ? energy.extractEnergy(maxExtract, simulate) : 0;
            }

            @Override
            public int getEnergyStored() {
                return energy.getEnergyStored();
            }

            @Override
            public int getMaxEnergyStored() {
                return energy.getMaxEnergyStored();
            }

            @Override
            public boolean canExtract() {
                return canOut;
            }

            @Override
            public boolean canReceive() {
                return canIn;
            }
        };
    }

    @Override
    public IOType getIOType() {
        return ioType;
    }

    public int getStoredEnergy() {
        return energy.getEnergyStored();
    }

    public int getCapacity() {
        return energy.getMaxEnergyStored();
    }

    // Internal gates — used by the machine regardless of declared IO type.
    public int consumeInternal(int amount, boolean simulate) {
        int got = energy.extractEnergy(amount, simulate);
        // Logs only when the JVM system property modularmachinery.selfTest is "true"; the counter
        // is static, so only the first three calls across all hatches in the JVM are logged, not
        // three per hatch.
        if (Boolean.getBoolean("modularmachinery.selfTest") && internalProbeLogged < 3) {
            internalProbeLogged++;
            Modularmachinery.LOG.info("[MMCE][tick] consumeInternal #{}: requested={} extracted={} storedAfter={}",
                    internalProbeLogged, amount, got, energy.getEnergyStored());
        }
        return got;
    }

    /**
     * Shared by every hatch instance and never reset.
     */
    private static int internalProbeLogged = 0;

    public int produceInternal(int amount, boolean simulate) {
        // Bypasses the IOType gate but is still capped by maxTransfer and the free space, so the
        // return can be less than amount.
        return energy.receiveEnergy(amount, simulate);
    }

    public EnergyStorage getEnergyStorage() {
        return energy;
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            // All queries share one gated view wrapping the storage, so they see one shared
            // energy value.
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating tells holders of the old view to drop it.
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(this::externalView);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("energy")) {
            // A missing key leaves the current stored amount untouched; Forge's EnergyStorage
            // saves only the amount, so capacity and transfer limits always come from the
            // constructor.
            energy.deserializeNBT(tag.m_128423_("energy"));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("energy", energy.serializeNBT());
    }
}
