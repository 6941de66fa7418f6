package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;

import net.minecraft.core.BlockPos;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when a smart interface bound to the controller gets a new value.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.SmartInterfaceUpdateEvent")
public class SmartInterfaceUpdateEvent extends MachineEvent {
    private final BlockPos interfacePos;
    private final TileSmartInterface.Data newData;

    public SmartInterfaceUpdateEvent(TileController controller, BlockPos interfacePos, TileSmartInterface.Data newData) {
        super(controller);
        this.interfacePos = interfacePos;
        this.newData = newData;
    }

    public BlockPos getInterfacePos() {
        return interfacePos;
    }

    @ZenCodeType.Getter("newData")
    public TileSmartInterface.Data getNewData() {
        return newData;
    }
}
