// Stand-in for Flux Networks' capabilities (sonar.fluxnetworks.api.FluxCapabilities): only the members the mod calls.
package sonar.fluxnetworks.api;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public final class FluxCapabilities {
    public static final Capability<IFNEnergyStorage> FN_ENERGY_STORAGE = CapabilityManager.get(new CapabilityToken<IFNEnergyStorage>() {});

    private FluxCapabilities() {
    }
}
