// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket): one
// menu data slot, sent as container id (byte), slot (short) and value (short, so values are cut to 16 bits).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundContainerSetDataPacket implements Packet<Object> {
    private final int containerId;
    private final int id;
    private final int value;

    public ClientboundContainerSetDataPacket(int containerId, int id, int value) {
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }
    public ClientboundContainerSetDataPacket(FriendlyByteBuf buf) {
        this.containerId = buf.unwrap().readUnsignedByte();
        this.id = buf.unwrap().readShort();
        this.value = buf.unwrap().readShort();
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.unwrap().writeByte(containerId);
        buf.unwrap().writeShort(id);
        buf.unwrap().writeShort(value);
    }

    public int m_131971_() { return containerId; }
    public int m_131975_() { return id; }
    public int m_131976_() { return value; }
}
