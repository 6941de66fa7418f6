// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientLevel): the client's copy of a level
// (client side), kept in sync by the launcher.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** tickEntities: the fresh block entities' deferred onLoad and the added tickers (the launcher calls it each client tick) */
    public void m_104804_() {
        m_46463_();
    }
}
