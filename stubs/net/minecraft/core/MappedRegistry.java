// Stand-in for Minecraft 1.20.1 (net.minecraft.core.MappedRegistry): the one working registry (with an
// optional default entry for blocks, items and fluids).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    /**
     * No frozen state is kept, so entries can be registered at any time; Minecraft's
     * MappedRegistry throws an IllegalStateException once the registry has been frozen.
     */
    @Override public synchronized T register(ResourceKey<T> entryKey, T value) {
        ResourceLocation id = entryKey.m_135782_();
        if (byLocation.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.add(holder);
        byLocation.put(id, holder);
        byKey.put(entryKey, value);
        byValue.put(value, holder);
        return value;
    }

    /**
     * Every read first calls Bootstrap.m_135870_; Minecraft's MappedRegistry makes no such call on
     * lookup.
     */
    private Holder.Reference<T> holder(ResourceLocation id) { Bootstrap.m_135870_(); return byLocation.get(id); }
    private Holder.Reference<T> holder(T value) { Bootstrap.m_135870_(); return byValue.get(value); }

    @Override public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = holder(value);
        return h != null ? h.key.m_135782_() : defaultId;
    }
    @Override public Optional<ResourceKey<T>> m_7854_(T value) { return Optional.ofNullable(holder(value)).map(h -> h.key); }
    @Override public int m_7447_(T value) { Holder.Reference<T> h = holder(value); return h == null ? -1 : byId.indexOf(h); }
    @Override public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : holder(id);
        if (h == null && defaultId != null) h = holder(defaultId);
        return h == null ? null : h.m_203334_();
    }
    @Override public T m_7942_(int id) {
        Bootstrap.m_135870_();
        return id >= 0 && id < byId.size() ? byId.get(id).m_203334_() : m_7745_(defaultId);
    }
    @Override public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(holder(id)).map(Holder::m_203334_); }
    @Override public boolean m_7804_(ResourceLocation id) { return holder(id) != null; }
    @Override public Set<ResourceLocation> m_6566_() { Bootstrap.m_135870_(); return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() { Bootstrap.m_135870_(); return Collections.unmodifiableMap(byKey).entrySet(); }
    @Override public int size() { Bootstrap.m_135870_(); return byId.size(); }
    @Override public Iterator<T> iterator() { Bootstrap.m_135870_(); return byId.stream().map(Holder::m_203334_).iterator(); }

    /** The registered entry's holder (a free-standing holder for an unregistered value). */
    @Override public Holder<T> m_263177_(T value) {
        Holder.Reference<T> h = holder(value);
        return h != null ? h : Holder.m_205709_(value);
    }
    @Override public synchronized Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public synchronized Stream<TagKey<T>> m_203613_() { return List.copyOf(tags.keySet()).stream(); }

    @Override public synchronized void bindTags(Map<TagKey<T>, List<T>> newTags) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new HashMap<>();
        // Every tag not in the new map is dropped, and each tag gets a new HolderSet.Named, so
        // sets fetched earlier keep their old members; Minecraft's bindTags keeps tags missing
        // from the map and rebinds the existing sets in place.
        tags.clear();
        newTags.forEach((tag, members) -> {
            List<Holder<T>> holders = new ArrayList<>();
            for (T member : members) {
                Holder.Reference<T> h = byValue.get(member);
                // A member that is not registered here is skipped silently; Minecraft throws an
                // IllegalStateException for a holder from outside the registry.
                if (h == null) continue;
                holders.add(h);
                perHolder.computeIfAbsent(h, x -> new HashSet<>()).add(tag);
            }
            tags.put(tag, new HolderSet.Named<>(holders));
        });
        for (Holder.Reference<T> h : byId) h.tags = Set.copyOf(perHolder.getOrDefault(h, Set.of()));
    }

    @Override public String toString() { return "Registry[" + key.m_135782_() + " (" + byId.size() + ")]"; }
}
