/*
 * Script-side callback that produces bus GUI description lines for an upgrade;
 * MachineUpgradeBuilder passes its apply method to the upgrade as a handler.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.upgrade.SimpleMachineUpgrade;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineUpgradeDescriptionHandler")
@FunctionalInterface
public interface MachineUpgradeDescriptionHandler {

    @ZenCodeType.Method
    String[] apply(SimpleMachineUpgrade upgrade);
}
