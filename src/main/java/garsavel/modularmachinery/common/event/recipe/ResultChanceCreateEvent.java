/*
 * Lets listeners change the chance applied when outputs are made, or force the outputs. The chance
 * starts at the value passed in and any listener may overwrite it. The guaranteed flag starts
 * false on every new event.
 */
package garsavel.modularmachinery.common.event.recipe;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Posted before outputs are produced; a listener that sets it guaranteed makes every chance output come out.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.ResultChanceCreateEvent")
public class ResultChanceCreateEvent extends RecipeEvent {
    public final Phase phase;
    /**
     * The setter stores the value as given, with no range check, so a listener may set values
     * below 0 or above 1.
     */
    private float chance;
    private boolean guaranteed = false;

    public ResultChanceCreateEvent(TileController controller, RecipeCraftingContext context, float chance, Phase phase) {
        super(controller, context);
        this.chance = chance;
        this.phase = phase;
    }

    @ZenCodeType.Getter("chance")
    public float getChance() {
        return chance;
    }

    @ZenCodeType.Setter("chance")
    public void setChance(float chance) {
        this.chance = chance;
    }

    @ZenCodeType.Getter("guaranteed")
    public boolean isGuaranteed() {
        return guaranteed;
    }

    @ZenCodeType.Setter("guaranteed")
    public void setGuaranteed(boolean guaranteed) {
        this.guaranteed = guaranteed;
    }
}
