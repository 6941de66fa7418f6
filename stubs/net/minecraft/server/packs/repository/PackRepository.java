// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.repository.PackRepository): the packs of one type:
// the class path's packs plus those the registered sources hand out (BOTTOM ones below, TOP ones above).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.ClassPathPacks;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class PackRepository {
    private final PackType type;
    private final List<RepositorySource> sources = new ArrayList<>();
    private List<Pack> available = List.of();

    public PackRepository(PackType type, RepositorySource... sources) {
        this.type = type;
        this.sources.addAll(List.of(sources));
    }

    /** Forge's hook for AddPackFindersEvent sources. */
    public synchronized void addPackFinder(RepositorySource source) { sources.add(source); }

    /** Asks every source for its packs again. */
    public synchronized void m_10506_() {
        List<Pack> found = new ArrayList<>();
        for (RepositorySource source : sources) source.m_7686_(pack -> { if (pack != null && pack.type() == type) found.add(pack); });
        available = List.copyOf(found);
    }


    /** Opens the class path's packs and the found ones, bottom first. */
    public synchronized List<PackResources> m_10524_() {
        List<PackResources> out = new ArrayList<>();
        for (Pack p : available) if (p.m_10451_() == Pack.Position.BOTTOM) out.add(p.m_10445_());
        out.addAll(ClassPathPacks.all());
        for (Pack p : available) if (p.m_10451_() == Pack.Position.TOP) out.add(p.m_10445_());
        return out;
    }
}
