// Stand-in for CraftTweaker's mod class (mod id "crafttweaker"): adds the script reload listener to each server data
// reload, after the other mods' listeners (lowest priority), so the scripts change what those have loaded.
package com.blamejared.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.impl.script.ScriptReloadListener;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;

@Mod("crafttweaker")
public class CraftTweaker {
    public CraftTweaker() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, (AddReloadListenerEvent event) -> event.addListener(
                new ScriptReloadListener(null, message -> CraftTweakerAPI.LOGGER.info(message.getString()))));
    }
}
