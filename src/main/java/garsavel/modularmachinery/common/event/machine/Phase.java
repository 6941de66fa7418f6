package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Before (START) or after (END) a tick or a check.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.Phase")
public enum Phase {
    START,
    END
}
