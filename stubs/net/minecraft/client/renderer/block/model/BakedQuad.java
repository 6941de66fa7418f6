// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.block.model.BakedQuad): a quad's corners and tint index.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final float[] corners;
    private final int tintIndex;

    public BakedQuad(float[] corners, int tintIndex) {
        this.corners = corners;
        this.tintIndex = tintIndex;
    }

    /** x, y, z of each corner in turn */
    public float[] corners() { return corners; }

    /** isTinted */
    public boolean m_111304_() { return tintIndex != -1; }

    /** getTintIndex */
    public int m_111305_() { return tintIndex; }
}
