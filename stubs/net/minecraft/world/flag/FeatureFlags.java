// Stand-in for Minecraft 1.20.1 (net.minecraft.world.flag.FeatureFlags): the feature sets of the game (the stand-in has only the plain vanilla one).
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet f_244377_ = FeatureFlagSet.m_246902_();
}
