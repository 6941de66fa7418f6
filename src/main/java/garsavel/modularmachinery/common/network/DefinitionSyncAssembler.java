package garsavel.modularmachinery.common.network;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Rebuilds one definition transfer from its chunks, which arrive in order. A chunk at offset 0
 * opens a transfer and drops any partial one.
 */
public final class DefinitionSyncAssembler {
    private UUID transfer;
    private byte[] data;
    private int received;

    /** The whole payload once its last chunk arrives, otherwise null. */
    @Nullable
    public byte[] accept(DefinitionSyncPacket packet) {
        if (packet.offset() == 0) {
            transfer = packet.transfer();
            data = new byte[packet.totalBytes()];
            received = 0;
        } else if (!packet.transfer().equals(transfer) || packet.totalBytes() != data.length || packet.offset() != received) {
            throw new IllegalArgumentException("Definition sync chunk belongs to no open transfer");
        }
        System.arraycopy(packet.data(), 0, data, packet.offset(), packet.data().length);
        received += packet.data().length;
        if (received < data.length) {
            return null;
        }
        byte[] complete = data;
        reset();
        return complete;
    }

    public void reset() {
        transfer = null;
        data = null;
        received = 0;
    }
}
