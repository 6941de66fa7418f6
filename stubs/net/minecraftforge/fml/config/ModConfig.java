// Stand-in for Forge (net.minecraftforge.fml.config.ModConfig): one mod's TOML config file and its spec.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(ForgeConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    /**
     * Reads the file from the folder (creating it when absent), puts defaults in place of missing
     * or invalid values, writes the file back when anything was fixed, and hands the config to the spec.
     */
    public void load(Path folder) {
        CommentedFileConfig config = CommentedFileConfig.builder(folder.resolve(fileName))
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE)
                .onFileNotFound(FileNotFoundAction.CREATE_EMPTY).build();
        config.load();
        if (!spec.isCorrect(config) || !config.getFile().exists() || config.getFile().length() == 0) {
            spec.correct(config);
            config.save();
        }
        spec.setConfig(config);
    }
}
