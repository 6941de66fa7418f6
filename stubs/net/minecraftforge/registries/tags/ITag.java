// Stand-in for Forge (net.minecraftforge.registries.tags.ITag): the members of one tag.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

public interface ITag<V> extends Iterable<V> {
    Stream<V> stream();
}
