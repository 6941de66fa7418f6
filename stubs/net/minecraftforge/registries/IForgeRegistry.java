// Stand-in for Forge (net.minecraftforge.registries.IForgeRegistry): Forge's face of one game registry.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    boolean containsKey(ResourceLocation key);

    /** The entry of that id (the default entry, or null, when absent). */
    V getValue(ResourceLocation key);

    /** The id of the entry (the default id, or null, when absent). */
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    /** The tags bound to this registry's entries. */
    ITagManager<V> tags();
}
