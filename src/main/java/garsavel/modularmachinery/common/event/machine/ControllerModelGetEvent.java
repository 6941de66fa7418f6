/*
 * Carries a model name that listeners may replace; after posting, getModelName returns the name
 * set last, or the constructor's name if none was set.
 */
package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Asks which model definition a controller renders with; listeners may swap the name.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.ControllerModelGetEvent")
public class ControllerModelGetEvent extends MachineEvent {
    private String modelName;

    public ControllerModelGetEvent(TileController controller, String modelName) {
        super(controller);
        this.modelName = modelName;
    }

    @ZenCodeType.Getter("modelName")
    public String getModelName() {
        return modelName;
    }

    @ZenCodeType.Method
    public void setModelName(String modelName) {
        // Later listeners see the name set here and may overwrite it.
        this.modelName = modelName;
    }
}
