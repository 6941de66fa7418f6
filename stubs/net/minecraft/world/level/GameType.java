// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.GameType): a player's game mode.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean m_46407_() { return this == CREATIVE; }
    public boolean m_46409_() { return this == ADVENTURE || this == SPECTATOR; }
}
