// Stand-in for Forge (net.minecraftforge.fml.ModContainer): one loaded mod, its info and its configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.modId = modId;
        // The mod info here holds only the version, unlike Forge's, which carries the mod's full
        // metadata.
        this.modInfo = () -> version;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public void addConfig(ModConfig config) {
        configs.add(config);
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
