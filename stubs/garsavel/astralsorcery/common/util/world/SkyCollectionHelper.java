// Stand-in for Astral Sorcery's sky collection helper (garsavel.astralsorcery.common.util.world.SkyCollectionHelper).
package garsavel.astralsorcery.common.util.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SkyCollectionHelper {
    private SkyCollectionHelper() {
    }

    /** A fixed value in 0..1 per block column: how well starlight can be collected there. */
    public static float getSkyNoiseDistribution(ServerLevel level, BlockPos pos) {
        long h = pos.m_123341_() * 341873128712L + pos.m_123343_() * 132897987541L;
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (h & 0xFFFFFF) / (float) 0xFFFFFF;
    }
}
