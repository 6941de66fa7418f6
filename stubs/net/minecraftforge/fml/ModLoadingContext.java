// Stand-in for Forge (net.minecraftforge.fml.ModLoadingContext): the mod being constructed.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CONTEXT = ThreadLocal.withInitial(ModLoadingContext::new);

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return CONTEXT.get();
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
        // Unlike Forge, setting a container also lists it in ModList, so a constructed mod counts
        // as loaded.
        if (container != null) ModList.get().add(container);
    }

    /** The config file is "modid-type.toml" in the config folder. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        activeContainer.addConfig(new ModConfig(spec, activeContainer.getModId() + "-" + type.extension() + ".toml"));
    }
}
