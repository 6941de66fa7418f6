package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.event.machine.Phase;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted before (START) and after (END) each tick of a factory thread. A failure set with the destruct
 * flag releases the thread at once; without it the tick fails and a failure event follows.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.FactoryRecipeTickEvent")
public class FactoryRecipeTickEvent extends RecipeEvent {
    public final Phase phase;
    private final FactoryRecipeThread thread;
    private String failureReason;

    public FactoryRecipeTickEvent(FactoryRecipeThread thread, TileFactoryController controller, Phase phase) {
        super(controller, contextOf(thread.getRecipe()));
        this.thread = thread;
        this.phase = phase;
    }

    @ZenCodeType.Getter("factoryRecipeThread")
    public FactoryRecipeThread getFactoryRecipeThread() {
        return thread;
    }

    @ZenCodeType.Method
    public void setFailed(boolean destructRecipe, String reason) {
        this.failureReason = reason == null ? "" : reason;
        if (destructRecipe && thread.hasActiveRecipe()) {
            thread.abandonRecipe();
            if (controller != null) controller.markForUpdate();
        }
    }

    @ZenCodeType.Getter("failure")
    public boolean isFailure() {
        return failureReason != null;
    }

    @ZenCodeType.Getter("failureReason")
    public String getFailureReason() {
        return failureReason;
    }
}
