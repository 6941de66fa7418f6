// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Registry): entries keyed by id, in registration order,
// with the tags bound to them.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();
    /** The entry's id (the default id in a registry with a default entry; else null when absent). */
    ResourceLocation m_7981_(T value);
    Optional<ResourceKey<T>> m_7854_(T value);
    int m_7447_(T value);
    /** The entry of that id (the default entry, or null, when absent). */
    T m_7745_(ResourceLocation id);
    T m_7942_(int id);
    Optional<T> m_6612_(ResourceLocation id);
    boolean m_7804_(ResourceLocation id);
    Set<ResourceLocation> m_6566_();
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();
    int size();
    Holder<T> m_263177_(T value);
    Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag);
    Stream<TagKey<T>> m_203613_();
    /** Adds an entry under the key; re-registering an id replaces nothing and fails. */
    T register(ResourceKey<T> key, T value);
    /** Replaces every tag with the given members (the tag loader calls this after each data load). */
    void bindTags(Map<TagKey<T>, List<T>> tags);

    static <T> T m_122961_(Registry<? super T> registry, String id, T value) {
        return m_122965_(registry, new ResourceLocation(id), value);
    }
    @SuppressWarnings("unchecked")
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.m_135785_(registry.m_123023_(), id), value);
        return value;
    }
}
