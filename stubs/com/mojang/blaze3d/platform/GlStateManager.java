// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.GlStateManager): the blend factor enums the mod names.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { ONE, ONE_MINUS_DST_COLOR, SRC_ALPHA }
    public enum DestFactor { DST_COLOR, ONE_MINUS_SRC_ALPHA, ZERO }
}
