/*
 * Keeps two sets of machine and recipe definitions: a server set that is reloaded in place and a
 * client set that is replaced as a whole. Server loads start from a data-pack reload, from
 * reloadNow or from prepareScriptReload, and every load bumps a revision counter so callers can
 * tell the definitions changed. The client set is installed from outside and then asks JEI to
 * reload. getLoader and getRecipeLoader pick the set that matches the side the calling thread runs
 * on.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.ScriptRecipeRegistry;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.network.DefinitionSync;
import garsavel.modularmachinery.common.upgrade.RegistryMachineUpgrade;
import garsavel.modularmachinery.integration.jei.JeiPluginModularMachinery;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Reload listener for loading machine definitions.
 */
@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MachineReloadListener {

    /**
     * Groups the machine loader with the recipe loader that is built from it, so each side swaps
     * or reloads them as a pair.
     */
    public record Definitions(MachineLoader machines, RecipeLoader recipes) {
        public static Definitions empty() {
            return new Definitions(new MachineLoader(), new RecipeLoader());
        }
    }

    /**
     * Final, so the same two loaders are reloaded in place and any reference obtained from
     * serverDefinitions() stays current after a reload.
     */
    private static final Definitions serverDefinitions = Definitions.empty();
    /**
     * Volatile because installClientDefinitions replaces the whole pair, and readers on other
     * threads must see the new reference.
     */
    private static volatile Definitions clientDefinitions = Definitions.empty();
    /**
     * Incremented after every load and every refreshRecipes call, even a failed load, so the value
     * only grows.
     */
    private static final AtomicLong serverDefinitionRevision = new AtomicLong();

    public static long getServerDefinitionRevision() {
        return serverDefinitionRevision.get();
    }

    private static Definitions current() {
        // The side comes from the calling thread, so the same static getters serve the server and
        // the client.
        return EffectiveSide.get().isServer() ? serverDefinitions : clientDefinitions;
    }

    public static Definitions serverDefinitions() {
        return serverDefinitions;
    }

    public static void refreshRecipes() {
        // Rebuilds recipes against the machines already loaded, without reloading the machines
        // themselves.
        serverDefinitions.recipes().load(serverDefinitions.machines());
        serverDefinitionRevision.incrementAndGet();
    }

    /**
     * Script registries are cleared before load(null) so the fresh load starts without earlier
     * script registrations.
     */
    public static void prepareScriptReload() {
        ScriptRecipeRegistry.clear();
        ScriptMachineEventRegistry.clear();
        RegistryMachineUpgrade.clearScriptRegistrations();
        GeoMachineModelRegistry.clear();
        load(null);
        Modularmachinery.LOG.info("[MMCE] prepared machine definitions for CraftTweaker server scripts");
    }

    public static void installClientDefinitions(Definitions definitions) {
        clientDefinitions = definitions;
        notifyClientRecipesChanged();
    }

    public static void clearClientDefinitions() {
        clientDefinitions = Definitions.empty();
    }

    private MachineReloadListener() {
    }

    public static MachineLoader getLoader() {
        return current().machines();
    }

    public static RecipeLoader getRecipeLoader() {
        return current().recipes();
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // Each data-pack reload calls load with the reload's resource manager.
        event.addListener((ResourceManagerReloadListener) MachineReloadListener::load);
    }

    /**
     * Loads machines and recipes on the server thread and pushes them to every online player.
     */
    public static void reloadNow() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Loading comes before sending so players receive the definitions that were just
            // built.
            Runnable reload = () -> {
                load(null);
                DefinitionSync.sendToAll(server);
            };
            // Runs the reload at once or hands it to server.execute, so the load always happens on
            // the server's own executor.
            if (server.m_18695_()) {
                reload.run();
            } else {
                server.execute(reload);
            }
        }
    }

    private static void load(ResourceManager resourceManager) {
        try {
            serverDefinitions.machines().load(resourceManager);
            // Recipes are loaded second because they are built from the freshly loaded machines.
            serverDefinitions.recipes().load(serverDefinitions.machines());
        } catch (Exception e) {
            // Definition errors are logged instead of thrown so the rest of the reload can finish.
            Modularmachinery.LOG.error("[MMCE] failed to load machine definitions; some definitions may be unavailable", e);
        } finally {
            // The revision changes even when loading threw, because some definitions may have been
            // replaced before the failure.
            serverDefinitionRevision.incrementAndGet();
        }
    }

    public static void notifyClientRecipesChanged() {
        if (ModList.get().isLoaded("jei")) {
            // Runs only on the client distribution and only when JEI is present, so the JEI plugin
            // class is never touched otherwise.
            DistExecutor.runWhenOn(Dist.CLIENT, () -> JeiPluginModularMachinery::requestReload);
        }
    }

}
