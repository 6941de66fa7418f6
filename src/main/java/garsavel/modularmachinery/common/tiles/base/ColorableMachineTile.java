package garsavel.modularmachinery.common.tiles.base;

/**
 * A machine part that carries the tint colour (RGB, tint index 1) of the machine it belongs to.
 */
public interface ColorableMachineTile {

    int getMachineColor();

    void setMachineColor(int color);

}
