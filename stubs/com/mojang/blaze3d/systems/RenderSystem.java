// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.systems.RenderSystem): holds the shader colour (the mod reads it back);
// the depth and blend switches draw nothing, so nothing keeps them.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

public class RenderSystem {
    private static final float[] shaderColor = {1F, 1F, 1F, 1F};

    public static void depthMask(boolean mask) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void defaultBlendFunc() {}

    /** Clears nothing: there is no frame buffer. */
    public static void clear(int mask, boolean onOsx) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }
}
