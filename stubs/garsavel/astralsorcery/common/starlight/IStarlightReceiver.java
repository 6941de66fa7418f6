// Stand-in for Astral Sorcery's starlight receiver (garsavel.astralsorcery.common.starlight.IStarlightReceiver).
package garsavel.astralsorcery.common.starlight;

import net.minecraft.resources.ResourceLocation;

public interface IStarlightReceiver {
    /** Starlight arriving this tick; constellation is the source's attunement and may be null. */
    void receiveStarlight(double amount, ResourceLocation constellation);

    double getMaxStarlightInput();
}
