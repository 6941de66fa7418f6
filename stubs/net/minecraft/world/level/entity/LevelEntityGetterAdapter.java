// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.entity.LevelEntityGetterAdapter): entity access over a lookup
// (its section storage is not asked).
package net.minecraft.world.level.entity;

public class LevelEntityGetterAdapter<T> implements LevelEntityGetter<T> {
    private final EntityLookup<T> lookup;

    public LevelEntityGetterAdapter(EntityLookup<T> lookup, EntitySectionStorage<T> sections) {
        this.lookup = lookup;
    }

    @Override public T m_142597_(int id) { return lookup.m_156812_(id); }
    @Override public Iterable<T> m_142273_() { return lookup.m_156811_(); }
}
