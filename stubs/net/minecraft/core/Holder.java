// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Holder): a value, with the registry key and tags it
// carries when it is a registry entry.
package net.minecraft.core;

import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();
    boolean m_203656_(TagKey<T> tag);
    Stream<TagKey<T>> m_203616_();

    /** A free-standing value (no key, no tags). */
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override public boolean m_203656_(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> m_203616_() { return Stream.empty(); }
    }

    /** A registry entry; its tags are the ones its registry has bound. */
    final class Reference<T> implements Holder<T> {
        final ResourceKey<T> key;
        private final T value;
        Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        @Override public T m_203334_() { return value; }
        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> m_203616_() { return tags.stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
