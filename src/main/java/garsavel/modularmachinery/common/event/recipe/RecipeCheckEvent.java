/*
 * Marks one side of a recipe check, given by phase, and lets listeners veto it. A failure is
 * recorded as a reason string, and any non-null reason counts as failed, an empty one included.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Brackets the check whether a recipe can run; a failure set on the END event rejects the recipe.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.RecipeCheckEvent")
public class RecipeCheckEvent extends RecipeEvent {
    public final Phase phase;
    /**
     * Null means no failure. setFailed(null) stores an empty string, so a veto given without a
     * reason still makes isFailure return true. Once set, the reason can never go back to null.
     */
    private String failureReason;

    public RecipeCheckEvent(TileController controller, RecipeCraftingContext context, Phase phase) {
        super(controller, context);
        this.phase = phase;
    }

    @ZenCodeType.Method
    public void setFailed(String reason) {
        this.failureReason = reason == null ? "" : reason;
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
