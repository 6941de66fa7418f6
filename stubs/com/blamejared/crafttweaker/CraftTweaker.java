// Stand-in for CraftTweaker's mod class (mod id "crafttweaker"): adds the script reload listener to each server data reload.
package com.blamejared.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.impl.script.ScriptReloadListener;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("crafttweaker")
public class CraftTweaker {
    public CraftTweaker() {
        MinecraftForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(
                new ScriptReloadListener(null, message -> CraftTweakerAPI.LOGGER.info(message.getString()))));
    }
}
