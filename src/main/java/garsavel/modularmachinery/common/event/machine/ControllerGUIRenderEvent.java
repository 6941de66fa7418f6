/*
 * Lets listeners collect extra text lines for the controller screen during one draw; each new
 * event starts with an empty list.
 */
package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.tiles.TileController;

import java.util.ArrayList;
import java.util.List;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted each frame the controller screen draws; listeners add the extra lines it shows.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.ControllerGUIRenderEvent")
public class ControllerGUIRenderEvent extends MachineEvent {
    private final List<String> extraInfo = new ArrayList<>();

    public ControllerGUIRenderEvent(TileController controller) {
        super(controller);
    }

    @ZenCodeType.Getter("extraInfo")
    public List<String> getExtraInfo() {
        // Returns the live list, so changes made through it show up in the event.
        return extraInfo;
    }

    @ZenCodeType.Method
    public void setExtraInfo(String... lines) {
        extraInfo.clear();
        addExtraInfo(lines);
    }

    @ZenCodeType.Method
    public void addExtraInfo(String... lines) {
        // Null lines are dropped; setExtraInfo clears the list first, so it replaces any lines
        // added by earlier listeners.
        for (String line : lines) if (line != null) extraInfo.add(line);
    }
}
