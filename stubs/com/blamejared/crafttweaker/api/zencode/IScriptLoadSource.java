// Stand-in for CraftTweaker's script load source (com.blamejared.crafttweaker.api.zencode.IScriptLoadSource): what
// started a script run.
package com.blamejared.crafttweaker.api.zencode;

import net.minecraft.resources.ResourceLocation;

public interface IScriptLoadSource {
    ResourceLocation id();
}
