// Stand-in for Astral Sorcery's per-level sky context (garsavel.astralsorcery.common.constellation.world.WorldContext).
package garsavel.astralsorcery.common.constellation.world;

import net.minecraft.world.level.Level;

public final class WorldContext {
    private final ConstellationHandler constellationHandler = new ConstellationHandler();

    public WorldContext(Level level) {
        tick(level);
    }

    public ConstellationHandler getConstellationHandler() {
        return constellationHandler;
    }

    /** Brings the sky state up to the level's current time. */
    public void tick(Level level) {
        constellationHandler.update(level);
    }
}
