// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.RenderTarget): a frame buffer that nothing is drawn into.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /** bindWrite */
    public void m_83947_(boolean setViewport) {
    }
}
