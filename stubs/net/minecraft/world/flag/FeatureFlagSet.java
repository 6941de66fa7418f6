// Stand-in for Minecraft 1.20.1 (net.minecraft.world.flag.FeatureFlagSet): the experimental features a world enables (none in the stand-in).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}

    public static FeatureFlagSet m_246902_() { return EMPTY; }
}
