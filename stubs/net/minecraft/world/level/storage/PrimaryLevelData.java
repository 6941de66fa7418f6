// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.PrimaryLevelData): a world's own clocks, spawn, weather, rules and difficulty.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

/**
 * Keeps spawn, clocks and rain in plain fields; three flags always give false and difficulty stays
 * normal, unlike Minecraft, which reads these from world settings.
 */
public class PrimaryLevelData implements WritableLevelData {
    private final GameRules rules = new GameRules();
    private int spawnX, spawnY, spawnZ;
    private float spawnAngle;
    private long gameTime, dayTime;
    private boolean raining;
    private Difficulty difficulty = Difficulty.NORMAL;

    @Override public int m_6789_() { return spawnX; }
    @Override public int m_6527_() { return spawnY; }
    @Override public int m_6526_() { return spawnZ; }
    @Override public float m_6790_() { return spawnAngle; }
    @Override public long m_6793_() { return gameTime; }
    @Override public long m_6792_() { return dayTime; }
    public void m_6253_(long time) { gameTime = time; }
    public void m_6247_(long time) { dayTime = time; }
    @Override public boolean m_6533_() { return false; }
    @Override public boolean m_6534_() { return raining; }
    @Override public void m_5565_(boolean raining) { this.raining = raining; }
    @Override public boolean m_5466_() { return false; }
    @Override public GameRules m_5470_() { return rules; }
    @Override public Difficulty m_5472_() { return difficulty; }
    @Override public boolean m_5474_() { return false; }
    @Override public void m_6395_(int x) { spawnX = x; }
    @Override public void m_6397_(int y) { spawnY = y; }
    @Override public void m_6400_(int z) { spawnZ = z; }
    @Override public void m_7113_(float angle) { spawnAngle = angle; }
}
