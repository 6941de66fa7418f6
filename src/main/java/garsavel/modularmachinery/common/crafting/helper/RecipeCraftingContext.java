/*
 * Builds an immutable snapshot of a recipe's requirements after modifiers are applied, plus a
 * trigger-time scale, and checks it against a MachineContext. The catalyst-aware factory detects
 * or forces catalysts, adds the active catalysts' modifiers, and applies everything again from the
 * recipe's original requirements. canStart and canFinish select an isolation group on the context
 * as a side effect and remember the first group that passes. Later calls, including
 * describeBlockers, then use only that group until the key is reset.
 */
package garsavel.modularmachinery.common.crafting.helper;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Holds a recipe together with its requirements after the active RecipeModifiers have been
 * applied, and decides whether the recipe can start or finish in a given machine context.
 *
 * The modifiers are applied once when the context is created and are then used for further
 * operations in crafting, like duration determination or requirement evaluation.
 */

public final class RecipeCraftingContext {

    // the baseline recipe
    private final MachineRecipe recipe;

    // the requirements computed
    private final List<Requirement> requirements;

    /**
     * The only mutable field. It is null until a group search in canStart or canFinish succeeds or
     * a caller sets it; after that every check reuses this group instead of searching.
     */
    private String selectedIsolationGroupKey;

    // scale applied to the trigger time of requirements
    private final float triggerTimeScale;

    /**
     * Zero-based positions counted among catalyst requirements only; for [item, catalystA, energy,
     * catalystB] with only catalystB active this holds {1}.
     */
    private final Set<Integer> activeCatalysts;

    private final List<RecipeModifier> activeModifiers;

    /**
     * With no modifiers the scale is 1, and active catalysts reflect whatever flags the recipe's
     * own requirement objects already carry.
     */
    public RecipeCraftingContext(MachineRecipe recipe) {
        this(recipe, recipe.requirements());
    }

    public static RecipeCraftingContext withModifiers(MachineRecipe recipe, List<RecipeModifier> activeModifiers) {
        float triggerTimeScale = RecipeModifier.applyDurationModifiers(activeModifiers, 1.0f);
        return new RecipeCraftingContext(recipe, apply(recipe.requirements(), activeModifiers), triggerTimeScale, activeModifiers);
    }

    /**
     * Passes an empty forced set, so only detection against the context can activate catalysts.
     */
    public static RecipeCraftingContext withModifiers(MachineRecipe recipe, List<RecipeModifier> activeModifiers, MachineContext context) {
        return withModifiers(recipe, activeModifiers, context, Set.of());
    }

    public static RecipeCraftingContext withModifiers(MachineRecipe recipe, List<RecipeModifier> activeModifiers, MachineContext context, Set<Integer> activeCatalysts) {
        // A mutable copy lets catalyst modifiers be appended without changing the caller's list; a
        // null list counts as empty.
        List<RecipeModifier> resolvedModifiers = new java.util.ArrayList<>();
        if (activeModifiers != null) {
            resolvedModifiers.addAll(activeModifiers);
        }

        List<Requirement> baseRequirements = apply(recipe.requirements(), resolvedModifiers);
        List<Boolean> detectedCatalysts = new java.util.ArrayList<>();
        int catalystIndex = 0;
        for (Requirement requirement : baseRequirements) {
            if (requirement instanceof RequirementCatalyst catalyst) {
                // A forced index wins through short-circuiting, so detect runs only for unforced
                // catalysts and only when a context is given.
                boolean active = (activeCatalysts != null && activeCatalysts.contains(catalystIndex)) || (context != null && catalyst.detect(context));
                detectedCatalysts.add(active);
                if (active) {
                    resolvedModifiers.addAll(catalyst.getModifiers());
                }
                catalystIndex++;
            }
        }

        // Re-apply with the catalyst modifiers and carry the detected state over by catalyst order.
        List<Requirement> withModifiers = apply(recipe.requirements(), resolvedModifiers);
        // Flags are matched to catalysts by order, and the bound check leaves any catalyst past
        // the detected count inactive. When resolvedModifiers is empty, apply hands back the
        // recipe's own list, so setActive then marks the recipe's own catalyst objects.
        int visibleCatalystIndex = 0;
        for (Requirement requirement : withModifiers) {
            if (requirement instanceof RequirementCatalyst catalyst) {
                catalyst.setActive(visibleCatalystIndex < detectedCatalysts.size() && detectedCatalysts.get(visibleCatalystIndex++));
            }
        }
        float triggerTimeScale = RecipeModifier.applyDurationModifiers(resolvedModifiers, 1.0f);
        return new RecipeCraftingContext(recipe, withModifiers, triggerTimeScale, resolvedModifiers);
    }

    /**
     * Each requirement goes through the modifiers in list order, each taking the previous result:
     * with [m1, m2], r becomes m2.apply(m1.apply(r)). With no modifiers the input list itself is
     * returned, not a copy.
     */
    private static List<Requirement> apply(List<Requirement> requirements, List<RecipeModifier> modifiers) {
        if (modifiers == null || modifiers.isEmpty()) {
            return requirements;
        }
        List<Requirement> withModifiers = new java.util.ArrayList<>(requirements.size());
        for (Requirement requirement : requirements) {
            Requirement modified = requirement;
            for (RecipeModifier modifier : modifiers) {
                modified = modifier.apply(modified);
            }
            withModifiers.add(modified);
        }
        return withModifiers;
    }

    private RecipeCraftingContext(MachineRecipe recipe, List<Requirement> requirements) {
        this(recipe, requirements, 1f, List.of());
    }

    private RecipeCraftingContext(MachineRecipe recipe, List<Requirement> requirements, float triggerTimeScale) {
        this(recipe, requirements, triggerTimeScale, List.of());
    }

    /**
     * The lists are copied into immutable ones, but the requirement objects are shared.
     * activeCatalysts is read from each catalyst's isActive flag at this moment, so flags changed
     * later are not reflected.
     */
    private RecipeCraftingContext(MachineRecipe recipe, List<Requirement> requirements, float triggerTimeScale, List<RecipeModifier> activeModifiers) {
        this.recipe = recipe;
        this.requirements = List.copyOf(requirements);
        this.triggerTimeScale = triggerTimeScale;
        this.activeModifiers = activeModifiers == null ? List.of() : List.copyOf(activeModifiers);
        Set<Integer> catalysts = new java.util.LinkedHashSet<>();
        int catalystIndex = 0;
        for (Requirement requirement : this.requirements) {
            if (requirement instanceof RequirementCatalyst catalyst && catalyst.isActive()) {
                catalysts.add(catalystIndex);
            }
            if (requirement instanceof RequirementCatalyst) {
                catalystIndex++;
            }
        }
        this.activeCatalysts = Set.copyOf(catalysts);
    }

    public MachineRecipe getRecipe() {
        return this.recipe;
    }

    public int effectiveDuration() {
        return RecipeModifier.effectiveDuration(this.activeModifiers, this.recipe.recipeTime());
    }

    public Set<Integer> activeCatalystIndices() {
        return this.activeCatalysts;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Null gives 0, and non-positive times are returned unscaled. Positive times are scaled and
     * rounded: 40 at scale 0.5 gives 20, and 3 gives 2 because Math.round rounds 1.5 up.
     */
    public int triggerTime(Requirement requirement) {
        if (requirement == null || requirement.getTriggerTime() <= 0) {
            return requirement == null ? 0 : requirement.getTriggerTime();
        }
        return Math.round(requirement.getTriggerTime() * this.triggerTimeScale);
    }

    public List<Requirement> requirementsOf(IOType type) {
        return this.requirements.stream()
                .filter(req -> req.getIOType() == type)
                .toList();
    }

    /**
     * Groups are tried in the order the context lists them, and the first that passes is stored
     * and left selected. If none pass, the selection is cleared and no key is stored. With no
     * groups, the check runs with no group selected.
     */
    public boolean canStart(MachineContext ctx) {
        if (this.selectedIsolationGroupKey != null) {
            ctx.selectIsolationGroup(this.selectedIsolationGroupKey);
            return canStartInSelectedGroup(ctx);
        }
        List<MachineContext.IsolationGroup> groups = ctx.isolationGroups();
        if (!groups.isEmpty()) {
            for (MachineContext.IsolationGroup group : groups) {
                ctx.selectIsolationGroup(group.key());
                if (canStartInSelectedGroup(ctx)) {
                    this.selectedIsolationGroupKey = group.key();
                    return true;
                }
            }
            ctx.selectIsolationGroup(null);
            return false;
        }
        ctx.selectIsolationGroup(null);
        return canStartInSelectedGroup(ctx);
    }

    private boolean canStartInSelectedGroup(MachineContext ctx) {
        for (Requirement requirement : this.requirements) {
            // Requirements with a positive trigger time, and outputs marked to ignore the output
            // check, are left out of the start check.
            if (!(requirement.getTriggerTime() > 0) && !(requirement.getIOType() == IOType.OUTPUT && requirement.isIgnoreOutputCheck()) && !requirement.canStart(ctx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same group search as canStart, so whichever of the two succeeds first fixes the
     * group for both.
     */
    public boolean canFinish(MachineContext ctx) {
        if (this.selectedIsolationGroupKey != null) {
            ctx.selectIsolationGroup(this.selectedIsolationGroupKey);
            return canFinishInSelectedGroup(ctx);
        }
        List<MachineContext.IsolationGroup> groups = ctx.isolationGroups();
        if (!groups.isEmpty()) {
            for (MachineContext.IsolationGroup group : groups) {
                ctx.selectIsolationGroup(group.key());
                if (canFinishInSelectedGroup(ctx)) {
                    this.selectedIsolationGroupKey = group.key();
                    return true;
                }
            }
            ctx.selectIsolationGroup(null);
            return false;
        }
        ctx.selectIsolationGroup(null);
        return canFinishInSelectedGroup(ctx);
    }

    private boolean canFinishInSelectedGroup(MachineContext ctx) {
        for (Requirement requirement : this.requirements) {
            if (requirement.getTriggerTime() > 0 || requirement.getIOType() == IOType.OUTPUT && requirement.isIgnoreOutputCheck()) {
                continue;
            }
            // Each remaining requirement must pass canStart as well as canFinish.
            if (!requirement.canStart(ctx) || !requirement.canFinish(ctx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the checks, this includes requirements with a positive trigger time. Without a stored
     * key, the context's current group selection is used as it is.
     */
    public String describeBlockers(MachineContext ctx) {
        if (this.selectedIsolationGroupKey != null) {
            ctx.selectIsolationGroup(this.selectedIsolationGroupKey);
        }
        StringBuilder blockers = new StringBuilder();
        for (Requirement requirement : this.requirements) {
            if (requirement.getIOType() == IOType.OUTPUT && requirement.isIgnoreOutputCheck()) {
                continue;
            }
            if (requirement.canStart(ctx) && requirement.canFinish(ctx)) {
                continue;
            }
            if (blockers.length() > 0) {
                blockers.append(", ");
            }
            String failure = requirement.describeFailure(ctx);
            // Falls back to describe() when describeFailure gives null or empty text; entries are
            // joined with ", ".
            blockers.append(failure == null || failure.isEmpty() ? requirement.describe() : failure);
        }
        return blockers.length() == 0
                ? Component.m_237115_("gui.controller.status.crafting").getString()
                : blockers.toString();
    }

    public String getSelectedIsolationGroupKey() {
        return this.selectedIsolationGroupKey;
    }

    /**
     * Returns this for chaining; passing null makes the next canStart or canFinish search the
     * groups again.
     */
    public RecipeCraftingContext setSelectedIsolationGroupKey(String key) {
        this.selectedIsolationGroupKey = key;
        return this;
    }

}
