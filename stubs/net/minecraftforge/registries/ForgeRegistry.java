// Stand-in for Forge (net.minecraftforge.registries.ForgeRegistry): a view over one game registry (one store for both names).
package net.minecraftforge.registries;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) registry.m_123023_();
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.m_7804_(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        return registry.m_6579_();
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }

    @Override
    public ITagManager<V> tags() {
        // Each getTag call builds a new tag that rereads the registry on every stream, unlike
        // Forge, whose tag manager keeps one tag object per key.
        return tag -> new ITag<>() {
            @Override
            public Stream<V> stream() {
                return registry.m_203431_(tag).stream().flatMap(set -> set.m_203614_()).map(Holder::m_203334_);
            }

            @Override
            public Iterator<V> iterator() {
                return stream().iterator();
            }
        };
    }
}
