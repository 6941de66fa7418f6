// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.Property): a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** The property name, e.g. "facing". */
    public String m_61708_() { return name; }
    public Class<T> m_61709_() { return valueClass; }
    /** Every value the property can hold, in order. */
    public abstract Collection<T> m_6908_();
    /** The serialized name of a value. */
    public abstract String m_6940_(T value);
    /** The value of that serialized name, if any. */
    public abstract Optional<T> m_6215_(String name);

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", clazz=" + valueClass + ", values=" + m_6908_() + "}"; }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof Property<?> p && valueClass.equals(p.valueClass) && name.equals(p.name) && m_6908_().equals(p.m_6908_());
    }
    @Override public int hashCode() { return 31 * (31 * valueClass.hashCode() + name.hashCode()) + m_6908_().hashCode(); }
}
