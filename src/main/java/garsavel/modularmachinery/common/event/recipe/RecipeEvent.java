package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.ScriptRecipeRegistry;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.event.machine.MachineEvent;
import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * An event of one recipe run of a controller. Besides the machine's receivers it goes to the
 * script handlers of the recipe; the controller may be null.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.RecipeEvent")
public class RecipeEvent extends MachineEvent {
    private final RecipeCraftingContext context;

    public RecipeEvent(TileController controller, RecipeCraftingContext context) {
        super(controller);
        this.context = context;
    }

    /** The context of a thread's recipe; null once the thread holds none (e.g. after it finished). */
    static RecipeCraftingContext contextOf(MachineRecipe recipe) {
        return recipe == null ? null : new RecipeCraftingContext(recipe);
    }

    @ZenCodeType.Getter("context")
    public RecipeCraftingContext getContext() {
        return context;
    }

    @Override
    public void postEvent() {
        super.postEvent();
        if (!isCanceled()) ScriptRecipeRegistry.dispatch(this);
    }
}
