/*
 * Event for each tick of a running recipe, carrying only a phase on top of the recipe event.
 * Unlike the factory tick event, it holds no failure state.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted before (START) and after (END) each tick of a running recipe.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.RecipeTickEvent")
public class RecipeTickEvent extends RecipeEvent {
    /**
     * Tells the START of a tick from its END.
     */
    public final Phase phase;

    public RecipeTickEvent(TileController controller, RecipeCraftingContext context, Phase phase) {
        super(controller, context);
        this.phase = phase;
    }
}
