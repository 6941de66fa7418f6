// Stand-in for Forge (net.minecraftforge.network.NetworkEvent): what a message handler learns about its message.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent a server-bound message; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Messages are delivered on the receiving side's thread, so the work runs right away there. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** A message is handled once its handler returns; nothing here waits on this. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
