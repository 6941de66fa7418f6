/*
 * Carries a failed factory thread, the reason text and a destruct flag through the recipe event
 * chain. The context handed to the parent is built from the thread's current recipe. The flag is
 * the one field that listeners can change, through the script setter, after the event is built.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when a tick of a factory thread fails; the thread is released when the destruct flag is set.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.FactoryRecipeFailureEvent")
public class FactoryRecipeFailureEvent extends RecipeEvent {
    private final FactoryRecipeThread thread;
    private final String failureReason;
    /**
     * Not final, so that a listener can reverse the value chosen by whoever posted the event.
     */
    private boolean destructRecipe;

    public FactoryRecipeFailureEvent(FactoryRecipeThread thread, TileFactoryController controller, String failureReason, boolean destructRecipe) {
        // The thread must not be null, since its recipe is read here; a thread that no longer
        // holds a recipe gives a null context rather than an exception.
        super(controller, contextOf(thread.getRecipe()));
        this.thread = thread;
        this.failureReason = failureReason;
        this.destructRecipe = destructRecipe;
    }

    @ZenCodeType.Getter("factoryRecipeThread")
    public FactoryRecipeThread getFactoryRecipeThread() {
        return thread;
    }

    @ZenCodeType.Getter("failureReason")
    public String getFailureReason() {
        return failureReason;
    }

    @ZenCodeType.Getter("destructRecipe")
    public boolean isDestructRecipe() {
        return destructRecipe;
    }

    @ZenCodeType.Setter("destructRecipe")
    public void setDestructRecipe(boolean destructRecipe) {
        this.destructRecipe = destructRecipe;
    }
}
