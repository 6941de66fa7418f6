/*
 * Event for a started recipe that adds nothing to the recipe event. Its type alone tells listeners
 * and script handlers which step of the run they see.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted when a recipe starts, after its inputs are taken.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.RecipeStartEvent")
public class RecipeStartEvent extends RecipeEvent {

    public RecipeStartEvent(TileController controller, RecipeCraftingContext context) {
        super(controller, context);
    }
}
