/*
 * Mod entry point. The constructor registers the common config and the built-in dedicated
 * controller families, then binds the deferred registers to the mod event bus. Registrations for
 * optional integrations and AE2 run only when the matching mod is loaded or the integration's
 * availability check passes. Last, it sets up the network channel and hooks the
 * structure-selection helper and the command tree into the Forge game bus. MODID and LOG are
 * shared with the client classes, which use them for event subscription, resource locations and
 * logging.
 */
package garsavel.modularmachinery;

import com.mojang.logging.LogUtils;

import garsavel.modularmachinery.common.block.BlockMEGasBus;
import garsavel.modularmachinery.common.command.CommandModularMachinery;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.integration.AstralIntegration;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.registry.ControllerResourcePack;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryCreativeTabs;
import garsavel.modularmachinery.common.registry.RegistryItems;
import garsavel.modularmachinery.common.registry.RegistryMEBlockEntities;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;
import garsavel.modularmachinery.common.registry.RegistryMEMenus;
import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;
import garsavel.modularmachinery.common.registry.RegistryModularMagicItems;
import garsavel.modularmachinery.common.selection.PlayerStructureSelectionHelper;
import garsavel.modularmachinery.integration.appmek.GasBusRegistration;
import garsavel.modularmachinery.integration.astral.AstralRegistration;
import garsavel.modularmachinery.integration.bloodmagic.BloodMagicRegistration;
import garsavel.modularmachinery.integration.botania.ManaRegistration;
import garsavel.modularmachinery.integration.extrautilities.RainbowIntegration;
import garsavel.modularmachinery.integration.extrautilities.RainbowRegistration;
import garsavel.modularmachinery.integration.fluxnetworks.FluxNetworksIntegration;
import garsavel.modularmachinery.integration.naturesaura.AuraRegistration;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(Modularmachinery.MODID)
public class Modularmachinery {
    public static final String MODID = "modularmachinery";
    /**
     * One logger shared across the mod; the client sync and setup classes log through it with an
     * "[MMCE]" prefix.
     */
    public static final Logger LOG = LogUtils.getLogger();

    public Modularmachinery() {
        // Registries and pack listeners attach to this mod bus. Only the selection helper at the
        // end and the command registration use the Forge game bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // MMCE's config.
        ModLoadingContext.get()
                .registerConfig(ModConfig.Type.COMMON,
                        Config.SPEC);

        // Built-in dedicated controller families.
        DedicatedControllers.register();
        // Resource packs for the dedicated controllers.
        modBus
                .addListener(ControllerResourcePack::addPacks);

        // Blocks first, then the mod integrations, then items and block entities.
        RegistryBlocks.BLOCKS.register(modBus);
        // Flux Networks gets no bus argument, so its register() works without the mod bus; it is
        // called only when the mod id is in the mod list.
        if (ModList.get().isLoaded("fluxnetworks")) {
            FluxNetworksIntegration.register();
        }
        // Astral and Rainbow are gated by their own available() checks rather than a direct
        // mod-list id lookup like the other integrations.
        if (AstralIntegration.available()) {
            AstralRegistration.register(
                    modBus);
        }
        if (RainbowIntegration.available()) {
            RainbowRegistration.register(
                    modBus);
        }
        // Botania, Nature's Aura and Blood Magic each register on the mod bus only when their mod
        // id is loaded, so these calls are skipped otherwise.
        if (ModList.get().isLoaded("botania")) {
            ManaRegistration.register(
                    modBus);
        }
        if (ModList.get().isLoaded("naturesaura")) {
            AuraRegistration.register(
                    modBus);
        }
        if (ModList.get().isLoaded("bloodmagic")) {
            BloodMagicRegistration.register(
                    modBus);
        }
        // Each register must be bound here in the constructor, before the registry events fire; a
        // register added later would never receive its entries.
        RegistryItems.ITEMS.register(modBus);
        RegistryBlockEntities.BLOCK_ENTITIES.register(modBus);
        RegistryCreativeTabs.CREATIVE_TABS.register(modBus);
        RegistryModularMagicBlocks.BLOCKS.register(modBus);
        RegistryModularMagicItems.ITEMS.register(modBus);
        RegistryMenus.MENUS.register(modBus);

        // The ME block and item registers are bound whether or not AE2 is present. Only the block
        // entities, gas bus and menus below wait on the ae2 check.
        RegistryMEBlocks.BLOCKS.register(modBus);
        RegistryMEBlocks.ITEMS.register(modBus);
        if (ModList.get().isLoaded("ae2")) {
            RegistryMEBlockEntities.register(modBus);
            // The gas bus needs both AE2 and BlockMEGasBus.available() to be true. It is
            // registered between the ME block entities and the ME menus.
            if (BlockMEGasBus.available()) {
                GasBusRegistration
                        .register(modBus);
            }
            RegistryMEMenus.register(modBus);
        }
        // Called after all registries are bound, so the packet channel is set up once per load.
        ModularmachineryNetwork.register();
        PlayerStructureSelectionHelper.register(MinecraftForge.EVENT_BUS);
        // The lambda forwards each RegisterCommandsEvent's dispatcher, so the command tree is
        // re-added every time the game rebuilds its commands.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> CommandModularMachinery.register(event.getDispatcher()));
    }
}
