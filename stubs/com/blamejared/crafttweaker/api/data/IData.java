// Stand-in for CraftTweaker's data value (com.blamejared.crafttweaker.api.data.IData): wraps an NBT tag.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import net.minecraft.nbt.Tag;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("crafttweaker.api.data.IData")
public interface IData {
    Tag getInternal();
}
