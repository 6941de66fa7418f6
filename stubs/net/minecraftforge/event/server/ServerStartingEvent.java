// Stand-in for Forge (net.minecraftforge.event.server.ServerStartingEvent): a server lifecycle point.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
