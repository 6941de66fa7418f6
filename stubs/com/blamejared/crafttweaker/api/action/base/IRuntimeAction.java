// Stand-in for CraftTweaker's runtime action (com.blamejared.crafttweaker.api.action.base.IRuntimeAction): a change a
// script asks for, applied by CraftTweaker when its load source allows.
package com.blamejared.crafttweaker.api.action.base;

import com.blamejared.crafttweaker.api.zencode.IScriptLoadSource;

import org.apache.logging.log4j.Logger;

public interface IRuntimeAction {
    void apply();

    String describe();

    default boolean shouldApplyOn(IScriptLoadSource source, Logger logger) {
        return true;
    }

    default String systemName() {
        return "CraftTweaker";
    }
}
