// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceManager): the files of all
// loaded packs of one type, later packs over earlier ones.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    /** The topmost pack's file. */
    Optional<Resource> m_213713_(ResourceLocation id);
    /** Every pack's file of that id, bottom pack first. */
    List<Resource> m_213829_(ResourceLocation id);
    /** The topmost file of each id under the folder (ids keep the folder, e.g. ns:recipes/a.json). */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);
    Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter);
    Set<String> m_7187_();
    Stream<PackResources> m_7536_();
}
