// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.EnumProperty): a property over enum constants, named by their serialized names.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;
    private final Map<String, T> names = new HashMap<>();

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        // Values are kept as a List, so equality of properties in this stub depends on value
        // order, unlike Minecraft, whose ImmutableSet compares values regardless of order.
        this.values = List.copyOf(values);
        for (T value : values) {
            if (names.put(value.m_7912_(), value) != null) throw new IllegalArgumentException("Multiple values have the same name '" + value.m_7912_() + "'");
        }
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override public Collection<T> m_6908_() { return values; }
    @Override public String m_6940_(T value) { return value.m_7912_(); }
    @Override public Optional<T> m_6215_(String name) { return Optional.ofNullable(names.get(name)); }
}
