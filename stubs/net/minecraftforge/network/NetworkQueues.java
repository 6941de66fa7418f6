// Stand-in for Forge's connection layer (no Forge API): the two message queues between the server and the client of this one process.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Channel messages travel encoded; the launcher drains each queue once per tick. Client-bound
 * entries that are not channel messages (game packets, screen openings) are handed to the
 * launcher's own handler.
 */
public final class NetworkQueues {
    /** An encoded message of one channel. */
    public record ChannelMessage(SimpleChannel channel, byte[] data) {}

    private record ClientBound(Predicate<ServerPlayer> receivers, Object payload) {}

    private static final ConcurrentLinkedQueue<ChannelMessage> TO_SERVER = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<ClientBound> TO_CLIENT = new ConcurrentLinkedQueue<>();

    private NetworkQueues() {}

    public static void queueToServer(ChannelMessage message) {
        TO_SERVER.add(message);
    }

    /** payload: a ChannelMessage, a game Packet, or a NetworkHooks.OpenScreen. */
    public static void queueToClient(Predicate<ServerPlayer> receivers, Object payload) {
        TO_CLIENT.add(new ClientBound(receivers, payload));
    }

    /** Decodes and handles every queued server-bound message as sent by the given player, on the server side. */
    public static int deliverToServer(ServerPlayer sender) {
        List<ChannelMessage> batch = drain(TO_SERVER);
        EffectiveSide.runAs(LogicalSide.SERVER, () -> {
            for (ChannelMessage m : batch) m.channel().deliver(m.data(), NetworkDirection.PLAY_TO_SERVER, sender);
        });
        return batch.size();
    }

    /**
     * Hands every queued client-bound entry meant for the given player to the client side: channel
     * messages are decoded and handled here, anything else goes to {@code other}. Entries for other
     * players (e.g. fake players) are dropped.
     */
    public static int deliverToClient(ServerPlayer receiver, Consumer<Object> other) {
        List<ClientBound> batch = drain(TO_CLIENT);
        EffectiveSide.runAs(LogicalSide.CLIENT, () -> {
            for (ClientBound entry : batch) {
                if (!entry.receivers().test(receiver)) continue;
                if (entry.payload() instanceof ChannelMessage m) m.channel().deliver(m.data(), NetworkDirection.PLAY_TO_CLIENT, null);
                else other.accept(entry.payload());
            }
        });
        return batch.size();
    }

    private static <T> List<T> drain(ConcurrentLinkedQueue<T> queue) {
        List<T> batch = new ArrayList<>();
        for (T item; (item = queue.poll()) != null; ) batch.add(item);
        return batch;
    }
}
