// Stand-in for Astral Sorcery's link handler (garsavel.astralsorcery.common.auxiliary.link.LinkHandler): the block each
// player's linking tool has selected as the start of a link.
package garsavel.astralsorcery.common.auxiliary.link;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public final class LinkHandler {
    private static final Map<UUID, BlockPos> SESSIONS = new ConcurrentHashMap<>();

    private LinkHandler() {
    }

    public static void startSession(UUID playerId, BlockPos from) {
        SESSIONS.put(playerId, from.m_7949_());
    }

    /** The selected start of the player's link, or null. */
    public static BlockPos getSession(UUID playerId) {
        return SESSIONS.get(playerId);
    }

    public static void clearSession(UUID playerId) {
        SESSIONS.remove(playerId);
    }
}
