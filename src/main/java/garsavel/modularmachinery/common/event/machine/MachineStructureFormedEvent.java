/*
 * Marks the moment the controller's structure forms; it adds no fields, so handlers get only the
 * controller and may cancel it like any MachineEvent.
 */
package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when the controller's structure forms.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineStructureFormedEvent")
public class MachineStructureFormedEvent extends MachineEvent {

    public MachineStructureFormedEvent(TileController controller) {
        super(controller);
    }
}
