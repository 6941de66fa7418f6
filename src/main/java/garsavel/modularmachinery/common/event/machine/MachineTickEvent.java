package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted before (START) and after (END) each tick of a machine that has recipes.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineTickEvent")
public class MachineTickEvent extends MachineEvent {
    public final Phase phase;

    public MachineTickEvent(TileController controller, Phase phase) {
        super(controller);
        this.phase = phase;
    }
}
