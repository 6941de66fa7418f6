package garsavel.modularmachinery.common.tiles;

import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * The item and fluid handlers a machine exposes for its inputs.
 */
public interface MachineInputHandlerProvider {

    /**
     * Item handler for the machine's inputs; fluids come from machineFluidHandler.
     */
    IItemHandler machineItemHandler();

    IFluidHandler machineFluidHandler();
}
