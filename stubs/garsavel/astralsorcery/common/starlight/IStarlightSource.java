// Stand-in for Astral Sorcery's starlight source (garsavel.astralsorcery.common.starlight.IStarlightSource).
package garsavel.astralsorcery.common.starlight;

import net.minecraft.resources.ResourceLocation;

public interface IStarlightSource {
    double getStarlightProduction();

    ResourceLocation getAttunedConstellationKey();
}
