package garsavel.modularmachinery.common.crafting.adapter;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Access to what recipe adapters need from the running server: the live {@link RecipeManager} and
 * {@link RegistryAccess}, plus the records of what each expansion produced.
 */
public final class RecipeAdapters {

    private RecipeAdapters() {
    }

    /**
     * The live {@link RecipeManager}, or {@code null} if no server is running yet.
     */
    @Nullable
    public static net.minecraft.world.item.crafting.RecipeManager recipeManager() {
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Returns null instead of failing when called while no server exists.
        return server == null ? null : server.m_129894_();
    }

    /**
     * The server's registry access, or a static fallback if no server is running.
     */
    public static RegistryAccess registryAccess() {
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Never returns null, so callers use the result without checking.
        return server == null ? RegistryAccess.f_243945_ : server.m_206579_();
    }

    // Recorded during expansion and cleared when captured.
    private static final java.util.Map<ResourceLocation, AdapterMinecraftFurnace.Probe> PROBES = new java.util.LinkedHashMap<>();
    /**
     * Messages accumulate in arrival order, and repeats are not merged.
     */
    private static final java.util.List<String> NOT_EXPANDED = new java.util.ArrayList<>();

    static void recordProbe(final ResourceLocation adapter, final AdapterMinecraftFurnace.Probe probe) {
        // Each collection is locked on itself for every read and write.
        synchronized (PROBES) {
            PROBES.put(adapter, probe);
        }
    }

    static void recordNotExpanded(final ResourceLocation adapter, final String reason) {
        synchronized (NOT_EXPANDED) {
            NOT_EXPANDED.add(adapter + ": " + reason);
        }
    }

    /**
     * @return the probes recorded since the last capture, and forgets them.
     */
    public static java.util.Map<ResourceLocation, AdapterMinecraftFurnace.Probe> captureProbes() {
        // Copy and clear happen under one lock, so no record is lost or reported twice between
        // them.
        synchronized (PROBES) {
            java.util.Map<ResourceLocation, AdapterMinecraftFurnace.Probe> out = new java.util.LinkedHashMap<>(PROBES);
            PROBES.clear();
            return out;
        }
    }

    /**
     * @return the unexpandable-template messages recorded since the last capture, and forgets them.
     */
    public static java.util.List<String> captureNotExpanded() {
        synchronized (NOT_EXPANDED) {
            // An unmodifiable copy, so clearing the live list does not affect what the caller
            // gets.
            java.util.List<String> out = java.util.List.copyOf(NOT_EXPANDED);
            NOT_EXPANDED.clear();
            return out;
        }
    }

    /**
     * Logs a warning listing every template that could not be expanded; does nothing if the list
     * is empty.
     */
    public static void reportNotExpanded(final java.util.List<String> notExpanded) {
        if (notExpanded.isEmpty()) {
            return;
        }
        garsavel.modularmachinery.Modularmachinery.LOG.warn(
                "[MMCE] {} adapter template(s) could not be expanded into runnable recipes"
                        + " -- each one produces NOTHING until it is fixed:", notExpanded.size());
        notExpanded.forEach(line -> garsavel.modularmachinery.Modularmachinery.LOG.warn("[MMCE]   {}", line));
    }
}
