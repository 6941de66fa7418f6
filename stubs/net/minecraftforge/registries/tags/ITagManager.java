// Stand-in for Forge (net.minecraftforge.registries.tags.ITagManager): the tags of one registry.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> {
    /** The tag's current members (empty when the tag is unknown). */
    ITag<V> getTag(TagKey<V> name);
}
