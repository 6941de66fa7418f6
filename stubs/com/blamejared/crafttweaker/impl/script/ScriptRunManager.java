// Stand-in for CraftTweaker's script run manager: creates script runs, which evaluate each source file of the run
// whose #loader is the run's (ParsedFile; an error is logged with the file and line, and the next file runs), and
// tells the plugins' listeners about each executed run. The plugins are the @CraftTweakerPlugin classes of the
// loaded mods.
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

import org.openzen.zencode.shared.CompileException;
import org.openzen.zencode.shared.LiteralSourceFile;
import org.openzen.zencode.shared.SourceFile;
import org.openzen.zenscript.parser.ParsedFile;

public final class ScriptRunManager {
    private List<Consumer<ScriptRunConfiguration>> executeListeners;
    private ScriptRunConfiguration currentRun;

    public IScriptRun createScriptRun(List<SourceFile> sources, ScriptRunConfiguration configuration) {
        List<SourceFile> files = List.copyOf(sources);
        return () -> {
            CraftTweakerAPI.LOGGER.info("Script run ({}, {}): {} file(s)",
                    configuration.loader().name(), configuration.loadSource().id(), files.size());
            if (configuration.runKind() == ScriptRunConfiguration.RunKind.EXECUTE) {
                execute(files, configuration);
                listeners().forEach(listener -> listener.accept(configuration));
            }
        };
    }

    private void execute(List<SourceFile> files, ScriptRunConfiguration configuration) {
        ScriptRunConfiguration outer = currentRun;
        currentRun = configuration;
        try {
            for (SourceFile source : files) {
                try {
                    ParsedFile file = ParsedFile.parse(source.getFilename(), ((LiteralSourceFile) source).content());
                    if (file.loader().equals(configuration.loader().name())) file.execute();
                } catch (CompileException e) {
                    CraftTweakerAPI.LOGGER.error("{}", e.getMessage());
                }
            }
        } finally {
            currentRun = outer;
        }
    }

    /** The configuration of the run that is executing, or null outside script runs. */
    public ScriptRunConfiguration currentRun() {
        return currentRun;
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
