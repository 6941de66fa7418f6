// Stand-in for Astral Sorcery's celestial handler (garsavel.astralsorcery.common.constellation.world.CelestialHandler).
package garsavel.astralsorcery.common.constellation.world;

import net.minecraft.world.level.Level;

public final class CelestialHandler {
    private CelestialHandler() {
    }

    /** How dark the sky is: 0 at noon (tick 6000), 1 at midnight (tick 18000), following the sun's arc. */
    public static float getTimeOfDayFactor(Level level) {
        double day = Math.floorMod(level.m_46468_(), 24000L) / 24000D;
        return (float) ((1 - Math.cos(2 * Math.PI * (day - 0.25D))) / 2);
    }
}
