// Stand-in for Astral Sorcery's sky handler (garsavel.astralsorcery.common.constellation.SkyHandler): one sky context per
// server level of a dimension with a sky (the overworld).
package garsavel.astralsorcery.common.constellation;

import garsavel.astralsorcery.common.constellation.world.WorldContext;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class SkyHandler {
    private static final Map<Level, WorldContext> CONTEXTS = new WeakHashMap<>();

    private SkyHandler() {
    }

    /** The level's sky context, made on first use; null on the client and where no sky is simulated. */
    public static synchronized WorldContext getContext(Level level) {
        if (level == null || level.m_5776_() || !level.m_46472_().m_135782_().toString().equals("minecraft:overworld")) {
            return null;
        }
        return CONTEXTS.computeIfAbsent(level, WorldContext::new);
    }
}
