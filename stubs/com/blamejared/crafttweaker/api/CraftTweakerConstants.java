// Stand-in for CraftTweaker's constants (com.blamejared.crafttweaker.api.CraftTweakerConstants): script load source ids.
package com.blamejared.crafttweaker.api;

import net.minecraft.resources.ResourceLocation;

public final class CraftTweakerConstants {
    /** Server scripts run by the data reload. */
    public static final ResourceLocation RELOAD_LISTENER_SOURCE_ID = new ResourceLocation("crafttweaker", "reload_listener");
    /** Scripts run on the client after it receives the server's recipes. */
    public static final ResourceLocation CLIENT_RECIPES_UPDATED_SOURCE_ID = new ResourceLocation("crafttweaker", "client_recipes_updated");

    private CraftTweakerConstants() {
    }
}
