// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.RenderTarget): remembers whether it is bound, draws nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    private boolean bound;

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
        bound = true;
    }

    public boolean isBound() {
        return bound;
    }
}
