// Stand-in for CraftTweaker's server reload listener (com.blamejared.crafttweaker.impl.script.ScriptReloadListener):
// on each data reload, gathers the scripts folder's *.zs files and executes them as a server (reload listener) run.
package com.blamejared.crafttweaker.impl.script;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.CraftTweakerConstants;
import com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRun;
import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.openzen.zencode.shared.LiteralSourceFile;
import org.openzen.zencode.shared.SourceFile;

public final class ScriptReloadListener implements ResourceManagerReloadListener {
    private final Consumer<Component> feedback;

    /**
     * The resources argument is ignored in this stub, while CraftTweaker's listener uses it to
     * reach the reloaded recipes.
     */
    public ScriptReloadListener(ReloadableServerResources resources, Consumer<Component> feedback) {
        this.feedback = feedback;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        prepareRun().run().execute();
    }

    private PreparedRun prepareRun() {
        Path folder = CraftTweakerAPI.getScriptsDirectory();
        List<SourceFile> sources = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".zs")).sorted().toList()) {
                    sources.add(new LiteralSourceFile(folder.relativize(file).toString(), Files.readString(file)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        feedback.accept(Component.m_237113_("CraftTweaker: " + sources.size() + " script file(s) found"));
        return new PreparedRun(sources);
    }

    private record PreparedRun(List<SourceFile> sources) {
        private IScriptRun run() {
            return CraftTweakerAPI.getScriptRunManager().createScriptRun(sources, new ScriptRunConfiguration(
                    "crafttweaker", CraftTweakerConstants.RELOAD_LISTENER_SOURCE_ID, ScriptRunConfiguration.RunKind.EXECUTE));
        }
    }
}
