/*
 * Reports a failed tick of a running recipe with its reason and a destruct flag. Unlike the
 * factory variant, it takes the crafting context from the caller instead of deriving one from a
 * thread.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when a tick of a running recipe fails; the recipe is thrown away when the destruct flag is set.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.RecipeFailureEvent")
public class RecipeFailureEvent extends RecipeEvent {
    private final String failureReason;
    /**
     * The only mutable field: listeners may flip it through the script setter after the poster has
     * chosen an initial value.
     */
    private boolean destructRecipe;

    public RecipeFailureEvent(TileController controller, RecipeCraftingContext context, String failureReason, boolean destructRecipe) {
        super(controller, context);
        this.failureReason = failureReason;
        this.destructRecipe = destructRecipe;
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
