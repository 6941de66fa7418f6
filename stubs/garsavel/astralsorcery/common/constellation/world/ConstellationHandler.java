// Stand-in for Astral Sorcery's constellation handler (garsavel.astralsorcery.common.constellation.world.ConstellationHandler):
// which constellations are out, as of the last sky tick. Constellations show at night, on the moon phases they have.
package garsavel.astralsorcery.common.constellation.world;

import garsavel.astralsorcery.common.base.MoonPhase;
import garsavel.astralsorcery.common.constellation.IConstellation;

import net.minecraft.world.level.Level;

public final class ConstellationHandler {
    private boolean night;

    void update(Level level) {
        long time = Math.floorMod(level.m_46468_(), 24000L);
        night = time >= 13000L && time < 23000L;
    }

    public boolean isActiveCurrently(IConstellation constellation, MoonPhase phase) {
        return night && constellation.isVisibleAt(phase);
    }
}
