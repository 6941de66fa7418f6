// Stand-in for Astral Sorcery's starlight network helper (garsavel.astralsorcery.common.starlight.StarlightNetworkHelper).
package garsavel.astralsorcery.common.starlight;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class StarlightNetworkHelper {
    private static final Map<Level, WorldNetworkHandler> HANDLERS = new WeakHashMap<>();

    private StarlightNetworkHelper() {
    }

    /** The level's network, made on first use; null for a client level. */
    public static synchronized WorldNetworkHandler getHandler(Level level) {
        return level == null || level.m_5776_() ? null : HANDLERS.computeIfAbsent(level, l -> new WorldNetworkHandler());
    }

    public static void registerSource(Level level, BlockPos pos, IStarlightSource source) {
        WorldNetworkHandler handler = getHandler(level);
        if (handler != null) {
            handler.putNode(pos, source);
        }
    }

    public static void registerReceiver(Level level, BlockPos pos, IStarlightReceiver receiver) {
        WorldNetworkHandler handler = getHandler(level);
        if (handler != null) {
            handler.putNode(pos, receiver);
        }
    }

    /** Drops the node at pos and its outgoing links. */
    public static void removeNode(Level level, BlockPos pos) {
        WorldNetworkHandler handler = getHandler(level);
        if (handler != null) {
            handler.removeNode(pos);
        }
    }

    /**
     * Accepts a link with no range or line-of-sight check; in Astral Sorcery, blocks in a beam's
     * path stop the starlight.
     */
    public static boolean addLink(Level level, BlockPos from, BlockPos to) {
        WorldNetworkHandler handler = getHandler(level);
        return handler != null && handler.addLink(from, to);
    }

    public static void removeLink(Level level, BlockPos from, BlockPos to) {
        WorldNetworkHandler handler = getHandler(level);
        if (handler != null) {
            handler.removeLink(from, to);
        }
    }
}
