// Stand-in for Astral Sorcery's moon phases (garsavel.astralsorcery.common.base.MoonPhase).
package garsavel.astralsorcery.common.base;

import net.minecraft.world.level.Level;

public enum MoonPhase {
    FULL, WANING_3_4, WANING_1_2, WANING_1_4, NEW, WAXING_1_4, WAXING_1_2, WAXING_3_4;

    /** The phase of the level's current day: one step per 24000-tick day, eight days a cycle. */
    public static MoonPhase fromWorld(Level level) {
        return values()[(int) Math.floorMod(level.m_46468_() / 24000L, 8L)];
    }
}
