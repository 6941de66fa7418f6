// Stand-in for Forge (net.minecraftforge.common.util.FakePlayer): a server player with no client, used to act for machines and checks.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Not added to the level or the player list; client-bound messages for it are dropped by the network queues. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
    }
}
