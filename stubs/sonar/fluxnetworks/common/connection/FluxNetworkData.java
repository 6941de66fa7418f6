// Stand-in for Flux Networks' network store (sonar.fluxnetworks.common.connection.FluxNetworkData).
package sonar.fluxnetworks.common.connection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.common.device.TileFluxDevice;

public final class FluxNetworkData {
    /**
     * Static and unsaved here; Flux Networks saves networks with the world.
     */
    private static final FluxNetworkData INSTANCE = new FluxNetworkData();

    private final Map<Integer, FluxNetwork> networks = new ConcurrentSkipListMap<>();
    private int nextId = 1;

    public static FluxNetworkData getInstance() {
        return INSTANCE;
    }

    public Collection<FluxNetwork> getAllNetworks() {
        return List.copyOf(networks.values());
    }

    /** A new network owned by creator; null for a blank name. */
    public synchronized FluxNetwork createNetwork(Player creator, String name, int color, SecurityLevel security, String password) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Password ignored here; Flux Networks keeps it for encrypted networks.
        FluxNetwork network = new FluxNetwork(nextId++, name, color, security, creator == null ? null : creator.m_20148_());
        networks.put(network.getNetworkID(), network);
        return network;
    }

    public synchronized void deleteNetwork(FluxNetwork network) {
        if (networks.remove(network.getNetworkID()) != null) {
            network.devices().forEach(TileFluxDevice::disconnect);
        }
    }
}
