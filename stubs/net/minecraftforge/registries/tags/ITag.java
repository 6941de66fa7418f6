// Stand-in for Forge (net.minecraftforge.registries.tags.ITag): the members of one tag.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface ITag<V> extends Iterable<V> {
    TagKey<V> getKey();

    Stream<V> stream();

    boolean isEmpty();

    boolean contains(V value);
}
