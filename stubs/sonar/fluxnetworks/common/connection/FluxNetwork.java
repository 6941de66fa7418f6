// Stand-in for Flux Networks' wireless network (sonar.fluxnetworks.common.connection.FluxNetwork): its devices, and the
// move of energy from plugs to points at the end of each server tick.
package sonar.fluxnetworks.common.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.common.device.TileFluxPlug;
import sonar.fluxnetworks.common.device.TileFluxPoint;

public final class FluxNetwork {
    private final int id;
    private final String name;
    private final int color;
    private final SecurityLevel security;
    private final UUID owner;
    private final List<TileFluxDevice> devices = new ArrayList<>();

    FluxNetwork(int id, String name, int color, SecurityLevel security, UUID owner) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.security = security;
        this.owner = owner;
    }

    public int getNetworkID() {
        return id;
    }

    public String getNetworkName() {
        return name;
    }

    public UUID getOwnerUUID() {
        return owner;
    }

    public synchronized void join(TileFluxDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    public synchronized void leave(TileFluxDevice device) {
        devices.remove(device);
    }

    synchronized List<TileFluxDevice> devices() {
        return List.copyOf(devices);
    }

    /**
     * Here points draw from plugs in join order with no priorities, unlike Flux Networks, which
     * orders plugs and points by their set priority.
     */
    public synchronized void onEndServerTick() {
        devices.removeIf(TileFluxDevice::m_58901_);
        for (TileFluxDevice device : devices) {
            if (!(device instanceof TileFluxPoint point)) {
                continue;
            }
            for (TileFluxDevice source : devices) {
                if (point.demand() <= 0) {
                    break;
                }
                if (source instanceof TileFluxPlug plug) {
                    point.fill(plug.drain(point.demand()));
                }
            }
            point.sendToSides();
        }
    }

    @Override
    public String toString() {
        return "FluxNetwork[" + id + ", " + name + ", #" + Integer.toHexString(color) + ", " + security + ", " + owner + "]";
    }
}
