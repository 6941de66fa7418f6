// Stand-in for CraftTweaker's script run (com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRun).
package com.blamejared.crafttweaker.api.zencode.scriptrun;

public interface IScriptRun {
    void execute();
}
