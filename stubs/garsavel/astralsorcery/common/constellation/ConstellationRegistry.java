// Stand-in for Astral Sorcery's constellation registry (garsavel.astralsorcery.common.constellation.ConstellationRegistry).
package garsavel.astralsorcery.common.constellation;

import static garsavel.astralsorcery.common.base.MoonPhase.*;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds eight constellations with fixed moon-phase lists, built once in the static block; Astral
 * Sorcery registers more, including minor ones such as Gelu and Fornax.
 */
public final class ConstellationRegistry {
    private static final List<IWeakConstellation> WEAK = List.of(
            new ConstellationBase.Weak("discidia", FULL, WANING_3_4, WAXING_1_4, WAXING_1_2),
            new ConstellationBase.Weak("armara", WANING_1_2, WANING_1_4, NEW, WAXING_3_4),
            new ConstellationBase.Weak("vicio", FULL, WANING_1_2, NEW, WAXING_1_2),
            new ConstellationBase.Weak("aevitas", WANING_3_4, WANING_1_4, WAXING_1_4, WAXING_3_4),
            new ConstellationBase.Weak("evorsio", FULL, WANING_1_4, NEW, WAXING_3_4));
    private static final Map<ResourceLocation, IConstellation> ALL = new LinkedHashMap<>();

    static {
        WEAK.forEach(c -> ALL.put(c.getRegistryName(), c));
        for (IConstellation c : List.of(new ConstellationBase("lucerna", NEW, WANING_1_4, WAXING_1_4),
                new ConstellationBase("mineralis", FULL, WANING_3_4, WAXING_3_4),
                new ConstellationBase("horologium", FULL))) {
            ALL.put(c.getRegistryName(), c);
        }
    }

    private ConstellationRegistry() {
    }

    public static Collection<IWeakConstellation> getWeakConstellations() {
        return WEAK;
    }

    public static Collection<IConstellation> getAllConstellations() {
        return ALL.values();
    }

    public static IConstellation getConstellation(ResourceLocation name) {
        return ALL.get(name);
    }
}
