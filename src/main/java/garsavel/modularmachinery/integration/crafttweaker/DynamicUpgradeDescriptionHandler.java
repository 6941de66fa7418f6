/*
 * Script-facing functional interface that builds the description lines for a dynamic machine
 * upgrade and returns them as a string array.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.upgrade.SimpleDynamicMachineUpgrade;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.DynamicUpgradeDescriptionHandler")
@FunctionalInterface
public interface DynamicUpgradeDescriptionHandler {

    @ZenCodeType.Method
    String[] apply(SimpleDynamicMachineUpgrade upgrade);
}
