// Stand-in for Forge (net.minecraftforge.common.util.FakePlayerFactory): one cached fake player per level and profile.
package net.minecraftforge.common.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");

    private record Key(ServerLevel level, GameProfile profile) {}

    /**
     * Entries are never removed here; Forge drops a level's fake players when that level unloads.
     */
    private static final Map<Key, FakePlayer> FAKE_PLAYERS = new ConcurrentHashMap<>();

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new Key(level, username), key -> new FakePlayer(key.level(), key.profile()));
    }
}
