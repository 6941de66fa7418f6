// Stand-in for CraftTweaker's API entry point (com.blamejared.crafttweaker.api.CraftTweakerAPI): applies script actions,
// runs script runs and names the scripts folder. There is no ZenCode engine: script files are collected but not
// evaluated; a script is the mod's @ZenCodeType methods called from Java.
package com.blamejared.crafttweaker.api;

import com.blamejared.crafttweaker.api.action.base.IRuntimeAction;
import com.blamejared.crafttweaker.api.zencode.IScriptLoadSource;
import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;
import com.blamejared.crafttweaker.impl.script.ScriptRunManager;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CraftTweakerAPI {
    public static final Logger LOGGER = LogManager.getLogger("CraftTweaker");
    private static final ScriptRunManager RUN_MANAGER = new ScriptRunManager();
    private static final IScriptLoadSource SOURCE =
            new ScriptRunConfiguration.LoadSource(CraftTweakerConstants.RELOAD_LISTENER_SOURCE_ID);

    private CraftTweakerAPI() {
    }

    /**
     * Applies the action now when it accepts the load source. Script calls come from Java here, outside any script run,
     * and count as server scripts (the reload listener source).
     */
    public static void apply(IRuntimeAction action) {
        if (action.shouldApplyOn(SOURCE, LOGGER)) {
            action.apply();
            LOGGER.debug("[{}] {}", action.systemName(), action.describe());
        }
    }

    public static Path getScriptsDirectory() {
        return FMLPaths.CONFIGDIR.get().getParent().resolve("scripts");
    }

    public static ScriptRunManager getScriptRunManager() {
        return RUN_MANAGER;
    }
}
