// Stand-in for Forge (net.minecraftforge.event.server.ServerStartedEvent): a server lifecycle point.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
