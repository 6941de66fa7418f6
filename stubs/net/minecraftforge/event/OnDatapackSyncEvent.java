// Stand-in for Forge (net.minecraftforge.event.OnDatapackSyncEvent): posted when the server's data reaches
// players: for one player when they join, for every player (a null player) after a data reload.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.player = player;
    }

    /** The player who joined, or null when the data of every player is synced. */
    public ServerPlayer getPlayer() {
        return player;
    }
}
