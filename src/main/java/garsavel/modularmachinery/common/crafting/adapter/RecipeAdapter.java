package garsavel.modularmachinery.common.crafting.adapter;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A recipe adapter expands one adapter template into a set of machine recipes.
 */
public abstract class RecipeAdapter {

    private final ResourceLocation registryName;

    /**
     * Per-adapter counter embedded in expanded recipe names. Subclasses advance it, and resetIncId
     * sets it back to 0.
     */
    protected int incId = 0;

    protected RecipeAdapter(final ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public final ResourceLocation getRegistryName() {
        return registryName;
    }

    public abstract Collection<MachineRecipe> createRecipesFor(final String owningMachine, final List<RecipeModifier> modifiers, final List<Requirement> additionalRequirements);

    /**
     * A fresh requirement list, so no two expanded recipes share one.
     */
    protected static List<Requirement> newRequirementList() {
        return new ArrayList<>();
    }

    protected MachineRecipe createRecipeShell(final String recipeName, final String owningMachine, final int tickTime, final List<Requirement> requirements) {
        return new MachineRecipe(owningMachine, recipeName, tickTime, requirements, null, false, -1, "");
    }

    /**
     * Rescales a single base value through the recipe modifiers that target it.
     *
     * @return the rounded (non-negative) amount, or {@code null} if a modifier produced a non-finite
     *         value.
     */
    @Nullable
    public static Integer scaledValue(final int base, final List<RecipeModifier> modifiers, final String target, @Nullable final IOType io) {
        float value = base;
        // Modifiers apply in list order, each to the running value, so their order matters when
        // operations are mixed.
        for (RecipeModifier modifier : modifiers) {
            if (modifier == null || !target.equals(modifier.getTarget())) {
                continue;
            }
            // A modifier can be pinned to one side (input or output) of the crafter; only touch it for
            // that side.
            if (io != null && modifier.getIOTarget() != null && modifier.getIOTarget() != io) {
                continue;
            }
            value = Requirement.apply(value, modifier.getModifier(), modifier.getOperation());
        }
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return null;
        }
        // Math.round rounds half up, so 2.5 becomes 3 and 2.4 becomes 2. A negative result is
        // clamped to 0.
        return Math.max(0, Math.round(value));
    }

    private static final String DURATION_TARGET = "modularmachinery:duration";
    private static final String ENERGY_TARGET = "modularmachinery:energy";
    public static final String ITEM_TARGET = "modularmachinery:item";

    /**
     * Applies the {@code modularmachinery:duration} modifiers to an adapter's base tick time, through
     * {@link #scaledValue}. The result is at least one tick.
     *
     * @return the scaled tick time, or {@code null} if a modifier produced a non-finite value.
     */
    @Nullable
    protected static Integer durationWithModifiers(final int base, final List<RecipeModifier> modifiers) {
        final Integer ticks = scaledValue(base, modifiers, DURATION_TARGET, null);
        // A scaled duration that rounds to 0, such as 0.3, is raised to 1 tick.
        return ticks == null ? null : Math.max(1, ticks);
    }

    /**
     * Applies the input-side {@code modularmachinery:energy} modifiers to an adapter's base FE/t, the
     * same way {@link #durationWithModifiers} does for ticks.
     *
     * @return the scaled FE/t, or {@code null} if a modifier produced a non-finite value.
     */
    @Nullable
    protected static Integer energyWithModifiers(final int base, final List<RecipeModifier> modifiers) {
        // Unlike duration, there is no lower bound of one here. 0 FE/t is a valid result, and the
        // furnace adapter then adds no energy requirement.
        return scaledValue(base, modifiers, ENERGY_TARGET, IOType.INPUT);
    }

    public void resetIncId() {
        this.incId = 0;
    }

}
