// Stand-in for CraftTweaker's listener registration (com.blamejared.crafttweaker.api.plugin.IListenerRegistrationHandler).
package com.blamejared.crafttweaker.api.plugin;

import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;

import java.util.function.Consumer;

public interface IListenerRegistrationHandler {
    /** Called after each executed script run, with that run's configuration. */
    void onExecuteRun(Consumer<ScriptRunConfiguration> listener);
}
