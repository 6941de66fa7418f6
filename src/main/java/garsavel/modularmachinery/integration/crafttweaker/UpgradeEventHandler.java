package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.event.machine.MachineEvent;
import garsavel.modularmachinery.common.upgrade.MachineUpgrade;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Handles upgrade-specific events.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.UpgradeEventHandler")
@FunctionalInterface
public interface UpgradeEventHandler {

    /**
     * Called when an upgrade-specific event occurs.
     *
     * @param ctx     The machine event context
     * @param upgrade The upgrade instance
     */
    @ZenCodeType.Method
    void handle(MachineEvent ctx, MachineUpgrade upgrade);
}
