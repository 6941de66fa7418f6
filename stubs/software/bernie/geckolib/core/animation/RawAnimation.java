// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animation.RawAnimation): the stages of an animation, by name
// and whether each loops.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    /**
     * Keeps only a loop flag, unlike GeckoLib stages, which hold a loop type and wait ticks.
     */
    public record Stage(String animationName, boolean loop) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, false));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, true));
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.stages.equals(stages);
    }

    @Override
    public int hashCode() { return stages.hashCode(); }

    @Override
    public String toString() { return stages.toString(); }
}
