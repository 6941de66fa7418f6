package garsavel.modularmachinery.common.network;

import garsavel.modularmachinery.client.ClientDefinitionSync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One bounded chunk of the server's machine, recipe and model definitions. */
public record DefinitionSyncPacket(UUID transfer, int totalBytes, int offset, byte[] data) {
    /** Every chunk except the last is exactly this size. */
    public static final int CHUNK_BYTES = 256 * 1024;
    public static final int MAX_BYTES = 16 * 1024 * 1024;

    /**
     * decode runs through this constructor too, so a malformed chunk fails here. The offset must
     * fall on a chunk boundary inside totalBytes, and the data must fill exactly what remains of
     * that chunk.
     */
    public DefinitionSyncPacket {
        if (transfer == null || totalBytes < 1 || totalBytes > MAX_BYTES || offset < 0 || offset >= totalBytes
                || offset % CHUNK_BYTES != 0 || data == null || data.length != Math.min(CHUNK_BYTES, totalBytes - offset))
            throw new IllegalArgumentException("Invalid definition sync chunk");
    }

    public static void encode(DefinitionSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.transfer);
        buf.m_130130_(msg.totalBytes);
        buf.m_130130_(msg.offset);
        buf.m_130087_(msg.data);
    }

    /** The array read is capped at one chunk, whatever totalBytes claims. */
    public static DefinitionSyncPacket decode(FriendlyByteBuf buf) {
        return new DefinitionSyncPacket(buf.m_130259_(), buf.m_130242_(), buf.m_130242_(), buf.m_130101_(CHUNK_BYTES));
    }

    public static void handle(DefinitionSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientDefinitionSync.receive(msg)));
        context.setPacketHandled(true);
    }
}
