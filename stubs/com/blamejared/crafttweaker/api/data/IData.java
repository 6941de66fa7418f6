// Stand-in for CraftTweaker's data value (com.blamejared.crafttweaker.api.data.IData): wraps an NBT tag.
package com.blamejared.crafttweaker.api.data;

import net.minecraft.nbt.Tag;

public interface IData {
    Tag getInternal();
}
