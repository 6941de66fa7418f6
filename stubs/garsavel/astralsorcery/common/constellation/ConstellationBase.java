// Stand-in for Astral Sorcery's constellations: a registry name and the moon phases it shows at.
package garsavel.astralsorcery.common.constellation;

import garsavel.astralsorcery.common.base.MoonPhase;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a registry name and a fixed set of moon phases; Astral Sorcery's constellations also
 * carry stars, star connections and a color.
 */
public class ConstellationBase implements IConstellation {
    private final ResourceLocation name;
    private final Set<MoonPhase> phases;

    public ConstellationBase(String name, MoonPhase... phases) {
        this.name = new ResourceLocation("astralsorcery", name);
        this.phases = EnumSet.noneOf(MoonPhase.class);
        this.phases.addAll(Set.of(phases));
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public boolean isVisibleAt(MoonPhase phase) {
        return phases.contains(phase);
    }

    public static class Weak extends ConstellationBase implements IWeakConstellation {
        public Weak(String name, MoonPhase... phases) {
            super(name, phases);
        }
    }
}
