// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animation.AnimationState): what a controller's handler sees.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final AnimationController<T> controller;
    private final float partialTick;

    public AnimationState(T animatable, AnimationController<T> controller, float partialTick) {
        this.animatable = animatable;
        this.controller = controller;
        this.partialTick = partialTick;
    }

    public AnimationController<T> getController() { return controller; }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
