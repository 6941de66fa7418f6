/*
 * Holds the animation list and play state that script handlers edit for one controller's model.
 * The constructor copies the model's animations as a starting list. The add and set methods then
 * replace entries by name or reset the list, and playState is a plain integer that handlers read
 * or write.
 */
package garsavel.modularmachinery.common.geo;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.ControllerModelAnimationEvent")
public final class ControllerModelAnimationEvent {

    private final MachineGeoModel model;
    /**
     * This is this event's own ArrayList filled by addAll, so adding or clearing here leaves the
     * model's list as it was.
     */
    private final List<MachineGeoModel.Animation> animations = new ArrayList<>();
    private int playState;

    public ControllerModelAnimationEvent(MachineGeoModel model) {
        this.model = model;
        if (model != null) {
            animations.addAll(model.getAnimations());
        }
    }

    @ZenCodeType.Method
    public void addAnimation(String name) {
        addAnimation(name, false);
    }

    @ZenCodeType.Method
    public void addAnimation(String name, boolean loop) {
        // A null or blank name is ignored, so it never becomes an entry.
        if (name == null || name.isBlank()) {
            return;
        }
        // Dropping any entry with the same name first keeps names unique and moves a redefined
        // animation to the end of the list.
        animations.removeIf(animation -> animation.name().equals(name));
        animations.add(new MachineGeoModel.Animation(name, loop));
    }

    public List<MachineGeoModel.Animation> getAnimations() {
        return Collections.unmodifiableList(animations);
    }

    @ZenCodeType.Getter("playState")
    public int getPlayState() {
        return playState;
    }

    @ZenCodeType.Setter("playState")
    public void setPlayState(int playState) {
        this.playState = playState;
    }

    @ZenCodeType.Method
    public void setAnimation(String name) {
        setAnimation(name, false);
    }

    @ZenCodeType.Method
    public void setAnimation(String name, boolean loop) {
        // Because the list is cleared before the add, a null or blank name leaves no animations at
        // all rather than the old ones.
        animations.clear();
        addAnimation(name, loop);
    }
}
