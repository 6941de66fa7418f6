// Stand-in for CraftTweaker's script run configuration (com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration):
// which loader runs the scripts, for which load source, and how.
package com.blamejared.crafttweaker.api.zencode.scriptrun;

import com.blamejared.crafttweaker.api.zencode.IScriptLoadSource;

import net.minecraft.resources.ResourceLocation;

public final class ScriptRunConfiguration {
    private final Loader loader;
    private final IScriptLoadSource loadSource;
    private final RunKind runKind;

    public enum RunKind {
        EXECUTE, SYNTAX_CHECK, FORMAT
    }

    public record Loader(String name) {
    }

    public record LoadSource(ResourceLocation id) implements IScriptLoadSource {
    }

    public ScriptRunConfiguration(String loader, ResourceLocation loadSource, RunKind runKind) {
        this.loader = new Loader(loader);
        this.loadSource = new LoadSource(loadSource);
        this.runKind = runKind;
    }

    public Loader loader() {
        return loader;
    }

    public IScriptLoadSource loadSource() {
        return loadSource;
    }

    public RunKind runKind() {
        return runKind;
    }
}
