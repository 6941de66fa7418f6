// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.navigation.ScreenRectangle): a screen area.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
