// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Biome): a biome (the stand-in world has a single one; it only flows through tint lookups).
package net.minecraft.world.level.biome;

public final class Biome {
}
