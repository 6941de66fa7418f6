// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.navigation.ScreenPosition): a screen point.
package net.minecraft.client.gui.navigation;

public record ScreenPosition(int x, int y) {
}
