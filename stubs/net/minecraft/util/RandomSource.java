// Stand-in for Minecraft 1.20.1 (net.minecraft.util.RandomSource): a seedable random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * Declares only a seed setter and a bounded int draw, while the game's RandomSource has many more
 * methods.
 */
public interface RandomSource {
    static RandomSource m_216327_() { return m_216335_(new Random().nextLong()); }
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public void m_188584_(long s) { random.setSeed(s); }
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        };
    }

    void m_188584_(long seed);
    int m_188503_(int bound);
}
