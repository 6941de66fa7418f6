/*
 * Holds one GeckoLib model's model, texture and animation resource locations, fixed at
 * construction. It also keeps an ordered list of uniquely named animations that can change
 * afterwards, whose first entry is the default.
 */
package garsavel.modularmachinery.common.geo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class MachineGeoModel {

    /**
     * Holds whatever name the caller passes; the registry passes the model name.
     */
    private final String machineName;
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;
    private final List<Animation> animations = new ArrayList<>();

    public MachineGeoModel(
            String machineName,
            ResourceLocation model,
            ResourceLocation texture,
            ResourceLocation animation) {
        this.machineName = machineName;
        this.model = model;
        this.texture = texture;
        this.animation = animation;
    }

    public String getMachineName() { return machineName; }
    public ResourceLocation getModel() { return model; }
    public ResourceLocation getTexture() { return texture; }
    public ResourceLocation getAnimation() { return animation; }

    public void addAnimation(String name, boolean loop) {
        if (name == null || name.isBlank()) return;
        // Removing the same name before adding keeps names unique and moves a redefined animation
        // to the end.
        animations.removeIf(a -> a.name().equals(name));
        animations.add(new Animation(name, loop));
    }

    public List<Animation> getAnimations() {
        // This is a read-only view, so later addAnimation or clearAnimations calls show through a
        // list already handed out.
        return Collections.unmodifiableList(animations);
    }

    public void clearAnimations() {
        animations.clear();
    }

    public Animation defaultAnimation() {
        // Null when the list is empty; otherwise the earliest added entry still present.
        return animations.isEmpty() ? null : animations.get(0);
    }

    public record Animation(String name, boolean loop) {
    }
}
