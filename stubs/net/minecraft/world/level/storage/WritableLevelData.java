// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.WritableLevelData): level data whose spawn can be set.
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
    void m_6395_(int x);
    void m_6397_(int y);
    void m_6400_(int z);
    void m_7113_(float angle);
}
