package garsavel.modularmachinery.common.data;

import garsavel.modularmachinery.Modularmachinery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The mod's folders under the config directory: {@code modularmachinery/machinery} (machine
 * definitions) and {@code modularmachinery/recipes} (machine recipes). On the first start, when
 * the machinery folder does not exist yet, the bundled default machines and recipes are copied
 * into them from {@code /defaultmachinery/} on the class path.
 */
public final class ModDataHolder {
    public static final ModDataHolder INSTANCE = new ModDataHolder();

    /** The bundled defaults, relative to {@code /defaultmachinery/} and to the mod's config folder. */
    private static final List<String> DEFAULTS = List.of(
            "machinery/alloy_furnace.json",
            "machinery/iron_centrifuge.json",
            "recipes/alloy_furnace_gold_ingot.json",
            "recipes/alloy_furnace_smelting.json",
            "recipes/iron_centrifuge_centrifuge_grass.json");

    private File root;
    private File machineryDirectory;
    private File recipeDirectory;
    private boolean firstStart;

    private ModDataHolder() {
    }

    public void setup(File configDirectory) {
        root = new File(configDirectory, Modularmachinery.MODID);
        machineryDirectory = new File(root, "machinery");
        recipeDirectory = new File(root, "recipes");
        firstStart = !machineryDirectory.exists();
        if (!machineryDirectory.mkdirs() && !machineryDirectory.isDirectory()) {
            Modularmachinery.LOG.error("[MMCE] cannot create the machinery directory {}", machineryDirectory);
        }
        if (!recipeDirectory.mkdirs() && !recipeDirectory.isDirectory()) {
            Modularmachinery.LOG.error("[MMCE] cannot create the recipe directory {}", recipeDirectory);
        }
    }

    /** True when {@link #setup} found no machinery directory, i.e. on the first start. */
    public boolean requiresDefaultMachinery() {
        return firstStart;
    }

    /** Copies every bundled default that is not on disk yet. */
    public void copyDefaultMachinery() {
        for (String name : DEFAULTS) {
            Path target = root.toPath().resolve(name);
            if (Files.exists(target)) continue;
            try (InputStream in = ModDataHolder.class.getResourceAsStream("/defaultmachinery/" + name)) {
                if (in == null) {
                    Modularmachinery.LOG.error("[MMCE] bundled default {} is missing", name);
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            } catch (IOException e) {
                Modularmachinery.LOG.error("[MMCE] cannot copy default {}: {}", name, e.toString());
            }
        }
        firstStart = false;
    }

    public File getMachineryDirectory() {
        return machineryDirectory;
    }

    public File getRecipeDirectory() {
        return recipeDirectory;
    }
}
