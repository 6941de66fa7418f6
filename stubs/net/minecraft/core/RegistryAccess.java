// Stand-in for Minecraft 1.20.1 (net.minecraft.core.RegistryAccess): access to the registries (handed to recipes;
// the built-in registries are global here, so nothing is asked of it).
package net.minecraft.core;

public interface RegistryAccess {
    /** No registries (before a server runs). */
    RegistryAccess f_243945_ = new RegistryAccess() {};
    /** The running server's registries. */
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
