// Stand-in for Forge (net.minecraftforge.network.PacketDistributor): who a client-bound message is for.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

public class PacketDistributor<T> {
    /** To one player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> p -> p == player);
    /** To the players in the chunk's level. */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>(chunk -> p -> p.m_9236_() == chunk.m_62953_());
    /** To every player. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(ignored -> p -> true);

    private final Function<T, Predicate<ServerPlayer>> targets;

    private PacketDistributor(Function<T, Predicate<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(targets.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(targets.apply(null));
    }

    public static class PacketTarget {
        private final Predicate<ServerPlayer> receivers;

        PacketTarget(Predicate<ServerPlayer> receivers) {
            this.receivers = receivers;
        }

        /** Which server players' clients the target reaches. */
        public Predicate<ServerPlayer> receivers() {
            return receivers;
        }

        /** Queues a game packet for the client of each receiving player. */
        public void send(Packet<?> packet) {
            NetworkQueues.queueToClient(receivers, packet);
        }
    }
}
