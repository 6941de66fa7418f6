// Stand-in for Astral Sorcery's constellation (garsavel.astralsorcery.common.constellation.IConstellation).
package garsavel.astralsorcery.common.constellation;

import garsavel.astralsorcery.common.base.MoonPhase;

import net.minecraft.resources.ResourceLocation;

public interface IConstellation {
    ResourceLocation getRegistryName();

    /** Whether the constellation shows in the night sky at that moon phase. */
    boolean isVisibleAt(MoonPhase phase);
}
