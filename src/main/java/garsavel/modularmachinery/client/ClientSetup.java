/*
 * Client-only setup on the mod bus. It registers the geo renderer for both controller block
 * entities and a reload listener that resets geo-model and structure-preview state after resource
 * reloads. At client setup it binds each menu type to its screen and registers tier predicates
 * that let item models pick a variant from the stack's BlockStateTag. The bound list only collects
 * names for one log line. openBlueprintPreview is a static helper that shows a blueprint screen.
 */
package garsavel.modularmachinery.client;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.client.geo.ControllerGeoRenderer;
import garsavel.modularmachinery.client.preview.StructurePreviewHelper;
import garsavel.modularmachinery.client.screen.ScreenBlueprint;
import garsavel.modularmachinery.client.screen.ScreenEnergyHatch;
import garsavel.modularmachinery.client.screen.ScreenFactoryController;
import garsavel.modularmachinery.client.screen.ScreenFluidHatch;
import garsavel.modularmachinery.client.screen.ScreenGroupInputConfig;
import garsavel.modularmachinery.client.screen.ScreenItemBus;
import garsavel.modularmachinery.client.screen.ScreenMachineController;
import garsavel.modularmachinery.client.screen.ScreenMachineEditor;
import garsavel.modularmachinery.client.screen.ScreenParallelController;
import garsavel.modularmachinery.client.screen.ScreenSmartInterface;
import garsavel.modularmachinery.client.screen.ScreenUpgradeBus;
import garsavel.modularmachinery.common.block.BlockMachineComponent;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.registry.RegistryItems;
import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.integration.bloodmagic.ScreenLifeEssence;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = Modularmachinery.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetup {

    private ClientSetup() {}

    /** Both controller kinds render through the geo renderer. */
    @SubscribeEvent
    public static void registerBlockEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory call builds a fresh ControllerGeoRenderer; the two controller types share
        // the renderer class, not an instance.
        event.registerBlockEntityRenderer(RegistryBlockEntities.CONTROLLER.get(),
                context -> new ControllerGeoRenderer());
        event.registerBlockEntityRenderer(RegistryBlockEntities.FACTORY_CONTROLLER.get(),
                context -> new ControllerGeoRenderer());
    }

    @SubscribeEvent
    public static void registerClientReloadListener(RegisterClientReloadListenersEvent event) {
        // The prepare step returns null, so nothing is loaded off-thread and all the work happens
        // in the apply step.
        event.registerReloadListener(new SimplePreparableReloadListener<Void>() {
            @Override
            protected Void m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
                return null;
            }

            @Override
            protected void m_5787_(Void ignored, ResourceManager resourceManager, ProfilerFiller profiler) {
                // Marks geo resources as reloaded and clears the preview scene. Then, only while
                // f_91073_ is set, it makes the same f_91060_ call that definition sync uses.
                GeoMachineModelRegistry.markClientResourcesReloaded();
                StructurePreviewHelper.clearScene();
                Minecraft client = Minecraft.m_91087_();
                if (client.f_91073_ != null) {
                    client.f_91060_.m_109818_();
                }
            }
        });
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the body to the main thread instead of running it on the parallel
        // setup worker.
        event.enqueueWork(() -> {
            // The Blood Magic screen is set up only when that mod is loaded, and before the mod's
            // own menus are bound.
            if (ModList.get().isLoaded("bloodmagic")) {
                ScreenLifeEssence.register();
            }
            // The names are added by hand after each binding, so a binding added without an add
            // call still works but is missing from the log line.
            List<String> bound = new ArrayList<>();
            MenuScreens.m_96206_(RegistryMenus.MACHINE_CONTROLLER.get(),
                    (menu, inv, title) -> new ScreenMachineController(menu, inv, title)); bound.add("machine_controller");
            MenuScreens.m_96206_(RegistryMenus.ITEM_BUS.get(),
                    (menu, inv, title) -> new ScreenItemBus(menu, inv, title)); bound.add("item_bus");
            MenuScreens.m_96206_(RegistryMenus.ENERGY_HATCH.get(),
                    (menu, inv, title) -> new ScreenEnergyHatch(menu, inv, title)); bound.add("energy_hatch");
            MenuScreens.m_96206_(RegistryMenus.FLUID_HATCH.get(),
                    (menu, inv, title) -> new ScreenFluidHatch(menu, inv, title)); bound.add("fluid_hatch");
            MenuScreens.m_96206_(RegistryMenus.PARALLEL_CONTROLLER.get(),
                    (menu, inv, title) -> new ScreenParallelController(menu, inv, title));
            bound.add("parallel_controller");
            MenuScreens.m_96206_(RegistryMenus.UPGRADE_BUS.get(),
                    (menu, inv, title) -> new ScreenUpgradeBus(menu, inv, title)); bound.add("upgrade_bus");
            MenuScreens.m_96206_(RegistryMenus.FACTORY_CONTROLLER.get(),
                    (menu, inv, title) -> new ScreenFactoryController(menu, inv, title)); bound.add("factory_controller");
            MenuScreens.m_96206_(RegistryMenus.SMART_INTERFACE.get(),
                    (menu, inv, title) -> new ScreenSmartInterface(menu, inv, title)); bound.add("smart_interface");
            MenuScreens.m_96206_(RegistryMenus.GROUP_INPUT_CONFIG.get(),
                    (menu, inv, title) -> new ScreenGroupInputConfig(menu, inv, title)); bound.add("group_input_config");
            MenuScreens.m_96206_(RegistryMenus.MACHINE_EDITOR.get(),
                    (menu, inv, title) -> new ScreenMachineEditor(menu, inv, title)); bound.add("machine_editor");
            // ClientSetupME appends its own names to the same list, so the logged count includes
            // the ME screens when AE2 is present.
            if (ModList.get().isLoaded("ae2")) {
                ClientSetupME.register(bound);
            }
            // Item models pick their tier from the BlockStateTag predicates.
            registerTierPredicates(RegistryItems.itemInputBus.get(), SIZES_ITEM_BUS);
            registerTierPredicates(RegistryItems.itemOutputBus.get(), SIZES_ITEM_BUS);
            registerTierPredicates(RegistryItems.fluidInputHatch.get(), SIZES_FLUID);
            registerTierPredicates(RegistryItems.fluidOutputHatch.get(), SIZES_FLUID);
            registerTierPredicates(RegistryItems.energyInputHatch.get(), SIZES_ENERGY);
            registerTierPredicates(RegistryItems.energyOutputHatch.get(), SIZES_ENERGY);
            registerTierPredicates(RegistryItems.blockCasing.get(), SIZES_CASING);
            registerTierPredicates(RegistryItems.parallelController.get(), TYPES_PARALLEL_CONTROLLER);
            registerTierPredicates(RegistryItems.upgradeBus.get(), TYPES_UPGRADE_BUS);
            Modularmachinery.LOG.info("[MMCE] client menus bound ({}): {}", bound.size(), String.join(", ", bound));
        });
    }

    /**
     * Each string becomes one "tier_<name>" item property; a value missing from its array never
     * gets a predicate.
     */
    private static final String[] SIZES_ITEM_BUS = {
            "tiny", "small", "normal", "reinforced", "big", "huge", "ludicrous"};
    private static final String[] SIZES_CASING =
            {"plain", "vent", "firebox", "gearbox", "reinforced", "circuitry"};
    private static final String[] SIZES_ENERGY = {
            "tiny", "small", "normal", "reinforced", "big", "huge", "ludicrous", "ultimate"};
    private static final String[] SIZES_FLUID = {
            "tiny", "small", "normal", "reinforced", "big", "huge", "ludicrous", "vacuum"};
    private static final String[] TYPES_PARALLEL_CONTROLLER =
            {"normal", "reinforced", "elite", "super", "ultimate"};
    private static final String[] TYPES_UPGRADE_BUS =
            {"normal", "reinforced", "elite", "super", "ultimate"};

    /**
     * For each tier it registers the property modid:tier_<tier>. The predicate returns 1.0 when
     * any name in VARIANT_PROPERTY_NAMES reads that tier from the stack's BlockStateTag, and 0.0
     * otherwise. For example, a stack tagged with a variant "big" scores 1.0 for tier_big and 0.0
     * for tier_huge.
     */
    private static void registerTierPredicates(Item item, String[] tiers) {
        for (String tier : tiers) {
            ResourceLocation property = new ResourceLocation(Modularmachinery.MODID, "tier_" + tier);
            ItemProperties.register(item, property, (stack, world, entity, seed) -> {
                CompoundTag tag =
                        stack.m_41737_("BlockStateTag");
                // A stack without a BlockStateTag scores 0.0 for every tier.
                if (tag == null) return 0.0F;
                for (String variantProperty : BlockMachineComponent.VARIANT_PROPERTY_NAMES) {
                    // The first variant name that matches is enough, so one stack scores 1.0 on
                    // every tier any of its variant names holds.
                    if (tier.equals(tag.m_128461_(variantProperty))) return 1.0F;
                }
                return 0.0F;
            });
        }
    }

    /** Opens the blueprint preview for the given machine. */
    public static void openBlueprintPreview(DynamicMachine machine) {
        // Builds a new ScreenBlueprint for the machine on each call.
        Minecraft.m_91087_().m_91152_(new ScreenBlueprint(machine));
    }
}
