// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Window): a window size with no native window behind it.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width, height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getWindow: the native handle; 0, as no window is opened */
    public long m_85439_() { return 0L; }

    /** getScreenWidth */
    public int m_85443_() { return width; }

    /** getScreenHeight */
    public int m_85444_() { return height; }

    /** getGuiScaledWidth */
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }

    /** getGuiScaledHeight */
    public int m_85446_() { return (int) Math.ceil(height / guiScale); }
}
