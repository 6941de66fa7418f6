// Stand-in for CraftTweaker's API entry point (com.blamejared.crafttweaker.api.CraftTweakerAPI): applies script actions,
// runs script runs and names the scripts folder.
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
     * Applies the action now when it accepts the load source of the script run that is executing. Calls outside a
     * script run (a script's lambda called later, or Java) count as server scripts (the reload listener source).
     */
    public static void apply(IRuntimeAction action) {
        ScriptRunConfiguration run = RUN_MANAGER.currentRun();
        if (action.shouldApplyOn(run == null ? SOURCE : run.loadSource(), LOGGER)) {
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
