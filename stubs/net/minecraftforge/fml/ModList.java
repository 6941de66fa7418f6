// Stand-in for Forge (net.minecraftforge.fml.ModList): which mods are present.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * There is no mod discovery here: a mod counts as loaded when its stand-in (or its own code) is on
 * the class path, told by one marker class per mod id. Mods constructed through FMLModContainer
 * are listed with their container.
 */
public class ModList {
    /** mod id -> {marker class, version the stand-in stands for}. */
    private static final String[][] KNOWN = {
            {"minecraft", "net.minecraft.server.MinecraftServer", "1.20.1"},
            {"forge", "net.minecraftforge.common.MinecraftForge", "47.2.0"},
            {"modularmachinery", "garsavel.modularmachinery.Modularmachinery", "1.20.1"},
            {"ae2", "appeng.core.definitions.AEItems", "15.0.0"},
            {"appmek", "me.ramidzkh.mekae2.ae2.MekanismKey", "1.4.0"},
            {"mekanism", "mekanism.api.chemical.gas.GasStack", "10.4.0"},
            {"botania", "vazkii.botania.api.BotaniaAPI", "443"},
            {"bloodmagic", "wayoftime.bloodmagic.core.data.SoulNetwork", "3.3.0"},
            {"naturesaura", "de.ellpeck.naturesaura.api.NaturesAuraAPI", "39.0"},
            {"astralsorcery", "garsavel.astralsorcery.common.constellation.ConstellationRegistry", "1.0.0"},
            {"extrautilitiesrebirth", "inzhefop.extrautilitiesrebirth.procedures.RainbowGeneratorUpdateTickProcedure", "1.7.3"},
            {"fluxnetworks", "sonar.fluxnetworks.api.FluxCapabilities", "7.2.0"},
            {"theoneprobe", "mcjty.theoneprobe.api.ITheOneProbe", "10.0.0"},
            {"jei", "mezz.jei.api.recipe.RecipeType", "15.2.0"},
            {"crafttweaker", "com.blamejared.crafttweaker.api.CraftTweakerAPI", "14.0.0"},
    };

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        ClassLoader loader = ModList.class.getClassLoader();
        for (String[] mod : KNOWN) {
            try {
                Class.forName(mod[1], false, loader);
                mods.put(mod[0], new ModContainer(mod[0], mod[2]));
            } catch (ClassNotFoundException | LinkageError absent) {
                // Not on the class path: not loaded.
            }
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Lists a constructed mod under its own container. */
    synchronized void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
