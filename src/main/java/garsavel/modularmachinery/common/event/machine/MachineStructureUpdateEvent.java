/*
 * Posted on each change of formed state but carries no state of its own, so anything about the new
 * state has to come from the controller.
 */
package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted on every change of the controller's formed state.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineStructureUpdateEvent")
public class MachineStructureUpdateEvent extends MachineEvent {

    public MachineStructureUpdateEvent(TileController controller) {
        super(controller);
    }
}
