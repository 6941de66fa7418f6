// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.saveddata.maps.MapItemSavedData): a map item's data (only passed through by the mod).
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
