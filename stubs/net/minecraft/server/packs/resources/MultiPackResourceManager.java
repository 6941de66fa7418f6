// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.MultiPackResourceManager): a resource
// manager over a list of packs (first = bottom).
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override public Optional<Resource> m_213713_(ResourceLocation id) {
        List<Resource> stack = m_213829_(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }
    @Override public List<Resource> m_213829_(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<java.io.InputStream> s = pack.m_214146_(type, id);
            if (s != null) out.add(new Resource(pack, s));
        }
        return out;
    }
    @Override public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        m_214160_(path, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }
    @Override public Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String ns : pack.m_5698_(type)) {
                pack.m_8031_(type, ns, path, (id, supplier) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, supplier));
                });
            }
        }
        return out;
    }
    @Override public Set<String> m_7187_() {
        Set<String> out = new TreeSet<>();
        for (PackResources pack : packs) out.addAll(pack.m_5698_(type));
        return out;
    }
    @Override public Stream<PackResources> m_7536_() { return packs.stream(); }
    /**
     * Closing does nothing in this stub, unlike Minecraft, whose manager closes each of its packs.
     */
    @Override public void close() {}
}
