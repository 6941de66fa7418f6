// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animation.AnimationController): asks its handler each frame
// which animation should play and keeps it until told otherwise; no bones are moved.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> handler;
    private RawAnimation current;
    private boolean stopped = true;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() { return name; }

    public RawAnimation getCurrentRawAnimation() { return stopped ? null : current; }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || !animation.equals(current) || stopped) current = animation;
        stopped = animation == null;
    }

    public void forceAnimationReset() {
        current = null;
        stopped = true;
    }

    /** One frame: the handler picks the animation, or stops it. */
    public PlayState process(float partialTick) {
        PlayState state = handler.handle(new AnimationState<>(this));
        if (state == PlayState.STOP) stopped = true;
        return state;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
