/*
 * Gives every energy hatch block entity an extra Flux Networks (FN) energy capability that reads
 * and writes the hatch's own FE storage, so both views share one energy buffer. register() adds a
 * generic Forge listener, and attach wraps each TileEnergyHatch in a PlugStorage, registers it and
 * hooks its invalidation. PlugStorage checks its valid flag, the hatch and the config flag on
 * every call. Only input hatches receive and only output hatches extract. tryReceive pushes energy
 * into any block entity that exposes the FN capability.
 */
package garsavel.modularmachinery.integration.fluxnetworks;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * Bridges energy hatches and Flux Networks using the same FE storage for both IEnergyStorage and IFN.
 */
public final class FluxNetworksIntegration {

    private FluxNetworksIntegration() {
    }

    public static void register() {
        // The generic listener only receives AttachCapabilitiesEvent for BlockEntity, and attach
        // then ignores everything except energy hatches.
        MinecraftForge.EVENT_BUS.addGenericListener(BlockEntity.class, FluxNetworksIntegration::attach);
        Modularmachinery.LOG.info("[MMC] Flux Networks energy hatch integration enabled (shared FE storage)");
    }

    private static void attach(AttachCapabilitiesEvent<BlockEntity> event) {
        BlockEntity target = event.getObject();
        if (!(target instanceof TileEnergyHatch hatch)) {
            return;
        }
        PlugStorage provider = new PlugStorage(hatch);
        event.addCapability(new ResourceLocation("modularmachinery", "flux_energy"), provider);
        // The listener clears valid as well as the LazyOptional, so code holding the PlugStorage
        // object directly also stops moving energy once the hatch's capabilities are invalidated.
        event.addListener(provider::invalidate);
    }

    /**
     * Inserts energy into the target through its Flux Networks storage.
     *
     * @return -1 if the target has no FN storage, 0 if nothing was accepted, otherwise the accepted amount.
     */
    public static int tryReceive(BlockEntity target, Direction side, int amount) {
        // Turning an absent capability into null lets the caller tell "no FN storage" (-1) apart
        // from "accepted nothing" (0).
        IFNEnergyStorage storage = target.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, side).orElse(null);
        if (storage == null) {
            return -1;
        }
        if (amount <= 0 || !storage.canReceive()) {
            return 0;
        }
        // The result is clamped to the range 0 to amount, so the int cast cannot overflow. For
        // example, a request of 100 that reports 150 returns 100, and a negative report returns 0.
        return (int) Math.max(0L, Math.min(amount, storage.receiveEnergyL(amount, false)));
    }

    private static final class PlugStorage implements ICapabilityProvider, IFNEnergyStorage {
        private final TileEnergyHatch hatch;
        /**
         * The optional always yields this same object, so every lookup shares the valid flag and
         * the hatch reference.
         */
        private final LazyOptional<IFNEnergyStorage> capability = LazyOptional.of(() -> this);
        private boolean valid = true;

        private PlugStorage(TileEnergyHatch hatch) {
            this.hatch = hatch;
        }

        private boolean available() {
            // The config is read on every call, so turning the integration off also disables views
            // that were cached earlier.
            return valid && !hatch.m_58901_() && Config.enableFluxNetworksIntegration();
        }

        private boolean server() {
            return available() && hatch.m_58904_() != null && !hatch.m_58904_().f_46443_;
        }

        /**
         * The hatch's FE storage takes int, so long requests are saturated. Long.MAX_VALUE becomes
         * 2147483647 and -5 becomes 0.
         */
        private static int bounded(long value) {
            return (int) Math.max(0L, Math.min(value, Integer.MAX_VALUE));
        }

        @Override
        public long receiveEnergyL(long amount, boolean sim) {
            if (!server() || !canReceive() || amount <= 0L) {
                return 0L;
            }
            // The FE storage applies its own capacity and transfer limits and honours sim, so a
            // simulated call changes nothing.
            return hatch.getEnergyStorage().receiveEnergy(bounded(amount), sim);
        }

        @Override
        public long extractEnergyL(long amount, boolean sim) {
            if (!server() || !canExtract() || amount <= 0L) {
                return 0L;
            }
            return hatch.getEnergyStorage().extractEnergy(bounded(amount), sim);
        }

        @Override
        public long getEnergyStoredL() {
            return available() ? hatch.getStoredEnergy() : 0L;
        }

        @Override
        public long getMaxEnergyStoredL() {
            return available() ? hatch.getCapacity() : 0L;
        }

        @Override
        public boolean canExtract() {
            return available() && hatch.getIOType() == IOType.OUTPUT;
        }

        @Override
        public boolean canReceive() {
            return available() && hatch.getIOType() == IOType.INPUT;
        }

        @NotNull
        @Override
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // The side is ignored, so all six faces expose the capability. When the view is
            // unavailable, new lookups get an empty optional.
            return cap == FluxCapabilities.FN_ENERGY_STORAGE && available()
                    ? capability.cast()
                    : LazyOptional.empty();
        }

        private void invalidate() {
            // valid is cleared first, so anything reacting to the invalidation already sees the
            // storage as unavailable.
            valid = false;
            capability.invalidate();
        }
    }
}
