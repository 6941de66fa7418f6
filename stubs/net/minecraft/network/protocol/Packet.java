// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.Packet): a game packet that writes itself.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;

public interface Packet<T> {
    void m_5779_(FriendlyByteBuf buf);
}
