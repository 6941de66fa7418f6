// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.entity.LevelEntityGetter): read access to a level's entities.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    T m_142597_(int id);
    Iterable<T> m_142273_();
}
