package garsavel.modularmachinery.common.tiles.base;

import garsavel.modularmachinery.common.machine.IOType;

import net.minecraft.core.BlockPos;

/**
 * BlockEntity-level adapter of MachineComponent.
 */
public interface MachineComponentTile {

    void setControllerPos(BlockPos controllerPos);

    BlockPos getControllerPos();

    /**
     * True exactly when getControllerPos() is non-null.
     */
    default boolean isBound() {
        return getControllerPos() != null;
    }

    /**
     * @return The IO Type of this MachineComponent, INPUT, OUTPUT, or null if it's neither (i.e. does it have
     * input and output?)
     */
    default IOType getIOType() {
        // The default null means "neither input nor output". The hatch classes override this with
        // their fixed IOType.
        return null;
    }

}
