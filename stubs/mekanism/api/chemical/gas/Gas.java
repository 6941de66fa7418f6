// Stand-in for Mekanism's API (mekanism.api.chemical.gas.Gas): a registered gas type with its icon and tint.
package mekanism.api.chemical.gas;

import net.minecraft.resources.ResourceLocation;

public final class Gas {
    private final int tint;
    private final boolean empty;
    private ResourceLocation registryName;

    public Gas(int tint, boolean empty) {
        this.tint = tint;
        this.empty = empty;
    }

    /** Set once by the gas registry. */
    public void setRegistryName(ResourceLocation id) {
        if (registryName != null) throw new IllegalStateException("Gas already registered as " + registryName);
        registryName = id;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public boolean isEmptyType() {
        return empty;
    }

    /** The atlas texture the gas is drawn with. */
    public ResourceLocation getIcon() {
        return new ResourceLocation("mekanism", "liquid/" + (registryName == null ? "empty" : registryName.m_135815_()));
    }

    public int getTint() {
        return tint;
    }

    public String getTranslationKey() {
        return registryName == null ? "gas.mekanism.empty" : "gas." + registryName.m_135827_() + "." + registryName.m_135815_();
    }

    @Override
    public String toString() {
        return String.valueOf(registryName);
    }
}
