// Stand-in for Minecraft 1.20.1 (net.minecraft.client.MouseHandler): the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double x, y;

    /** xpos */
    public double m_91589_() { return x; }

    /** ypos */
    public double m_91594_() { return y; }

    /** The launcher moves the cursor (there is no window to report it). */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
