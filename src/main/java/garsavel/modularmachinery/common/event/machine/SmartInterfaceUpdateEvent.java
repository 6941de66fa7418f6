/*
 * Wraps a controller and the new data of a smart interface into a machine event that scripts can
 * see. The data is fixed when the event is built and is read back through the newData getter;
 * everything else comes from the machine event it extends.
 */
package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when a smart interface bound to the controller gets a new value.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.SmartInterfaceUpdateEvent")
public class SmartInterfaceUpdateEvent extends MachineEvent {
    private final TileSmartInterface.Data newData;

    public SmartInterfaceUpdateEvent(TileController controller, TileSmartInterface.Data newData) {
        super(controller);
        this.newData = newData;
    }

    @ZenCodeType.Getter("newData")
    public TileSmartInterface.Data getNewData() {
        return newData;
    }
}
