// Stand-in for Forge (net.minecraftforge.common.capabilities.CapabilityProvider): base of objects that take attached capabilities (BlockEntity).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * On first use it posts an AttachCapabilitiesEvent for itself (on the Forge bus, generic type
 * baseClass); the attached providers answer getCapability while the capabilities are valid.
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private List<ICapabilityProvider> attached;
    private List<Runnable> invalidationListeners;
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    @SuppressWarnings("unchecked")
    private synchronized void gather() {
        if (attached != null) return;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        attached = List.of();
        invalidationListeners = List.of();
        MinecraftForge.EVENT_BUS.post(event);
        attached = new ArrayList<>(event.getCapabilities().values());
        invalidationListeners = new ArrayList<>(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        gather();
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider provider : attached) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    /** Drops the capabilities (e.g. when removed from the level) and runs the attached invalidation listeners. */
    public void invalidateCaps() {
        gather();
        valid = false;
        for (Runnable listener : invalidationListeners) listener.run();
    }

    public void reviveCaps() {
        valid = true;
    }
}
