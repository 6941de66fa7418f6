// Stand-in for CraftTweaker's script run manager: creates script runs and tells the plugins' listeners about each
// executed run. The plugins are the @CraftTweakerPlugin classes of the loaded mods.
package com.blamejared.crafttweaker.impl.script;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.plugin.CraftTweakerPlugin;
import com.blamejared.crafttweaker.api.plugin.ICraftTweakerPlugin;
import com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRun;
import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;

import net.minecraftforge.fml.loading.PluginScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.openzen.zencode.shared.SourceFile;

public final class ScriptRunManager {
    private List<Consumer<ScriptRunConfiguration>> executeListeners;

    public IScriptRun createScriptRun(List<SourceFile> sources, ScriptRunConfiguration configuration) {
        List<SourceFile> files = List.copyOf(sources);
        return () -> {
            CraftTweakerAPI.LOGGER.info("Script run ({}, {}): {} file(s); no ZenCode engine, so the files are not evaluated",
                    configuration.loader().name(), configuration.loadSource().id(), files.size());
            if (configuration.runKind() == ScriptRunConfiguration.RunKind.EXECUTE) {
                listeners().forEach(listener -> listener.accept(configuration));
            }
        };
    }

    private synchronized List<Consumer<ScriptRunConfiguration>> listeners() {
        if (executeListeners == null) {
            List<Consumer<ScriptRunConfiguration>> found = new ArrayList<>();
            for (Class<?> type : PluginScanner.find(CraftTweakerPlugin.class)) {
                try {
                    ((ICraftTweakerPlugin) type.getDeclaredConstructor().newInstance()).registerListeners(found::add);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("cannot create CraftTweaker plugin " + type.getName(), e);
                }
            }
            executeListeners = found;
        }
        return executeListeners;
    }
}
