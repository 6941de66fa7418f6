// Stand-in for Minecraft 1.20.1 (net.minecraft.world.scores.Scoreboard): a level's scoreboard (the mod only creates and hands one out).
package net.minecraft.world.scores;

public class Scoreboard {
}
