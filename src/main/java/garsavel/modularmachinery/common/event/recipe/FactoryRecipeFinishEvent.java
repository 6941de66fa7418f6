/*
 * Gives listeners and the recipe's script handlers the factory thread that finished. Its context
 * is built fresh from the recipe that thread holds at the moment the event is made.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when a factory thread finishes a recipe, while the thread still holds the run.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.FactoryRecipeFinishEvent")
public class FactoryRecipeFinishEvent extends RecipeEvent {
    private final FactoryRecipeThread thread;

    public FactoryRecipeFinishEvent(FactoryRecipeThread thread, TileFactoryController controller) {
        // If the thread has already dropped its recipe, the context comes out null, not an error.
        super(controller, contextOf(thread.getRecipe()));
        this.thread = thread;
    }

    @ZenCodeType.Getter("factoryRecipeThread")
    public FactoryRecipeThread getFactoryRecipeThread() {
        return thread;
    }
}
