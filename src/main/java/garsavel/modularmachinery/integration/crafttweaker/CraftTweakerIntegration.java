/*
 * Hooks into CraftTweaker's script runs so that, after a matching run, machine recipes are
 * refreshed and machine definitions are pushed to every connected client. The listener acts only
 * when three filters on the run's configuration all pass.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerConstants;
import com.blamejared.crafttweaker.api.plugin.CraftTweakerPlugin;
import com.blamejared.crafttweaker.api.plugin.ICraftTweakerPlugin;
import com.blamejared.crafttweaker.api.plugin.IListenerRegistrationHandler;
import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;

import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.network.DefinitionSync;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

@CraftTweakerPlugin("modularmachinery:crafttweaker")
public class CraftTweakerIntegration implements ICraftTweakerPlugin {

    @Override
    public void registerListeners(IListenerRegistrationHandler handler) {
        handler.onExecuteRun(config -> {
            // Only a real execution counts; any other run kind returns without refreshing
            // anything.
            if (config.runKind() != ScriptRunConfiguration.RunKind.EXECUTE) {
                return;
            }
            // Runs from the reload listener source and the crafttweaker loader are the only ones
            // acted on.
            if (!config.loadSource().id().equals(CraftTweakerConstants.RELOAD_LISTENER_SOURCE_ID)) {
                return;
            }
            if (!config.loader().name().equals("crafttweaker")) {
                return;
            }
            MachineReloadListener.refreshRecipes();
            // There is no current server when none is running, so the sync is skipped; otherwise
            // it is queued onto the server thread through execute.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.execute(() -> DefinitionSync.sendToAll(server));
            }
        });
    }
}
