// Stand-in for CraftTweaker's plugin interface (com.blamejared.crafttweaker.api.plugin.ICraftTweakerPlugin).
package com.blamejared.crafttweaker.api.plugin;

public interface ICraftTweakerPlugin {
    default void registerListeners(IListenerRegistrationHandler handler) {
    }
}
