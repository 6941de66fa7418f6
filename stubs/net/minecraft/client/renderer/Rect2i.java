// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.Rect2i): a rectangle.
package net.minecraft.client.renderer;

/**
 * This stub is immutable, unlike Minecraft's Rect2i, which has setters and intersect.
 */
public class Rect2i {
    private final int x, y, width, height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** getX */
    public int m_110085_() { return x; }

    /** getY */
    public int m_110086_() { return y; }

    /** getWidth */
    public int m_110090_() { return width; }

    /** getHeight */
    public int m_110091_() { return height; }
}
