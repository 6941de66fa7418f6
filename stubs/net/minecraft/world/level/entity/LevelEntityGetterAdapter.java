// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.entity.LevelEntityGetterAdapter): entity access over a lookup and its section storage.
package net.minecraft.world.level.entity;

public class LevelEntityGetterAdapter<T> implements LevelEntityGetter<T> {
    private final EntityLookup<T> lookup;
    private final EntitySectionStorage<T> sections;

    public LevelEntityGetterAdapter(EntityLookup<T> lookup, EntitySectionStorage<T> sections) {
        this.lookup = lookup;
        this.sections = sections;
    }

    @Override public T m_142597_(int id) { return lookup.m_156812_(id); }
    @Override public Iterable<T> m_142273_() { return lookup.m_156811_(); }
}
