// Stand-in for Forge (net.minecraftforge.network.simple.SimpleChannel): indexed messages with their own encoder, decoder and handler.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkQueues;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Codec<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        Codec<M> codec = new Codec<>(index, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, codec);
        byType.put(messageType, codec);
    }

    /** Encodes the message and queues it for the server. */
    public <M> void sendToServer(M message) {
        // In this stub nothing goes over a connection: the encoded bytes wait in a queue inside
        // this process until the host drains it, where Forge sends them to the server at once.
        NetworkQueues.queueToServer(new NetworkQueues.ChannelMessage(this, encode(message)));
    }

    /** Encodes the message and queues it for the clients of the target's players. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        NetworkQueues.queueToClient(target.receivers(), new NetworkQueues.ChannelMessage(this, encode(message)));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(codec.index());
        codec.encoder().accept(message, new FriendlyByteBuf(raw));
        return ByteBufUtil.getBytes(raw);
    }

    /** Decodes one message and runs its handler; a message registered for the other direction is dropped. */
    public void deliver(byte[] data, NetworkDirection direction, ServerPlayer sender) {
        ByteBuf raw = Unpooled.wrappedBuffer(data);
        Codec<?> codec = byIndex.get((int) raw.readUnsignedByte());
        // An unknown index throws here, where Forge logs an error and drops the message.
        if (codec == null) throw new IllegalStateException("Unknown message index on " + name);
        if (codec.direction().isPresent() && codec.direction().get() != direction) return;
        handle(codec, new FriendlyByteBuf(raw), new NetworkEvent.Context(sender));
    }

    private static <M> void handle(Codec<M> codec, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message = codec.decoder().apply(buf);
        // The handler runs at once on the thread draining the queue, not on a network thread as in
        // Forge.
        codec.handler().accept(message, () -> context);
    }
}
