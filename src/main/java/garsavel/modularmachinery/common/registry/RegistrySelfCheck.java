/*
 * On common setup, registers the AE2 integration when that mod is loaded, binds upgrade items and
 * logs any problem text as an error. Unless the quiet property is set, it then logs sorted block
 * and item keys in the modularmachinery and modularmagic namespaces, with a count of modularmagic
 * blocks. Integration and binding come before the early return, so the property silences only the
 * dump.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.integration.MEUpgradeIntegration;
import garsavel.modularmachinery.common.upgrade.UpgradeItems;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Common-setup step: registers optional integrations, binds upgrade items and
 * logs the blocks and items registered under our namespaces.
 */
@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RegistrySelfCheck {

    /**
     * Never instantiated; the class only carries static handlers.
     */
    private RegistrySelfCheck() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Register integrations that depend on optional mods
        if (ModList.get().isLoaded("ae2")) {
            MEUpgradeIntegration.register();
        }

        // Bind the upgrade items to their upgrades
        String upgradeProblems = UpgradeItems.bindUpgrades();
        // An empty string means every item bound; any other text is logged and setup continues.
        if (!upgradeProblems.isEmpty()) {
            Modularmachinery.LOG.error("[MMCE] upgrade items did not bind to their upgrades: {}", upgradeProblems);
        }

        // The registry dump can be turned off with `-Dmodularmachinery.quietRegistryLog=true`.
        if (Boolean.getBoolean("modularmachinery.quietRegistryLog")) return;

        List<ResourceLocation> blocks = listOurKeys(ForgeRegistries.BLOCKS);
        List<ResourceLocation> items  = listOurKeys(ForgeRegistries.ITEMS);
        Modularmachinery.LOG.info("[MMCE] {} block(s) registered: {}",
                blocks.size(), blocks);
        Modularmachinery.LOG.info("[MMCE] {} item(s) registered: {}",
                items.size(), items);

        // Counts within the already filtered block list, so 3 modularmagic ids among 10 listed
        // logs 3.
        long magicBlocks = blocks.stream().filter(id -> "modularmagic".equals(id.m_135827_())).count();
        Modularmachinery.LOG.info("[MMCE] of which {} use the modularmagic provider namespace "
                + "(optional integrations vary by provider)", magicBlocks);
    }

    private static List<ResourceLocation> listOurKeys(IForgeRegistry<?> registry) {
        // Sorting by ResourceLocation's natural order keeps the logged lists stable between runs;
        // Stream.toList returns an unmodifiable list.
        return registry.getKeys().stream()
                .filter(id -> "modularmachinery".equals(id.m_135827_())
                           || "modularmagic".equals(id.m_135827_()))
                .sorted()
                .toList();
    }
}
