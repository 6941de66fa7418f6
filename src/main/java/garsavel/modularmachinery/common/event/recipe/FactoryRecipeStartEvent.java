/*
 * Hands the factory thread that began a recipe to listeners and script handlers. A new context is
 * made from that thread's recipe when the event is constructed.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when a factory thread starts a recipe, once the run is set up.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.FactoryRecipeStartEvent")
public class FactoryRecipeStartEvent extends RecipeEvent {
    private final FactoryRecipeThread thread;

    public FactoryRecipeStartEvent(FactoryRecipeThread thread, TileFactoryController controller) {
        // The thread must not be null; a thread holding no recipe yields a null context.
        super(controller, contextOf(thread.getRecipe()));
        this.thread = thread;
    }

    @ZenCodeType.Getter("factoryRecipeThread")
    public FactoryRecipeThread getFactoryRecipeThread() {
        return thread;
    }
}
