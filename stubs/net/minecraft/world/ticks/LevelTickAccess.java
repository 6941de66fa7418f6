// Stand-in for Minecraft 1.20.1 (net.minecraft.world.ticks.LevelTickAccess): a level's list of scheduled block or fluid ticks.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {
    void m_183393_(ScheduledTick<T> tick);
    int m_183574_();
}
