/*
 * An optional item input whose checks apply only while it is active; when inactive, canStart and
 * canFinish pass. canEmit passes in every state. RecipeCraftingContext calls detect to test for
 * presence without changing the flag, then calls setActive, and collects getModifiers from active
 * catalysts. scaled builds a new catalyst that carries over the modifiers, tooltips and active
 * flag.
 */
package garsavel.modularmachinery.common.crafting.requirement;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Optional item input built on the array requirement. When the catalyst is detected in the
 * machine it becomes active and its recipe modifiers are applied; an inactive catalyst never
 * blocks the recipe.
 */
public class RequirementCatalyst extends RequirementIngredientArray {

    /**
     * Both lists are owned here and exposed only as immutable copies. Scaled catalysts get their
     * own lists holding the same modifier and tooltip objects.
     */
    private final List<RecipeModifier> modifiers = new ArrayList<>();
    private final List<String> tooltips = new ArrayList<>();
    /**
     * False after construction, so a new catalyst blocks nothing until it is set active.
     */
    private boolean active;

    public RequirementCatalyst(List<Candidate> candidates, float chance) {
        super(candidates, chance, IOType.INPUT);
        setParallelizeUnaffected(true);
    }

    public RequirementCatalyst(RequirementItem item) {
        // Builds a single candidate with min and max both equal to the item's amount, weight 1 and
        // chance 1; an item of amount 2 becomes Candidate(item, 2, 2, 1f).
        this(List.of(new Candidate(item, item.getAmount(), item.getAmount(), 1f)), 1f);
    }

    public void addModifier(RecipeModifier modifier) {
        // Nulls are dropped here because List.copyOf in getModifiers would throw on a null
        // element; addTooltip does the same for getTooltips.
        if (modifier != null) {
            this.modifiers.add(modifier);
        }
    }

    public List<RecipeModifier> getModifiers() {
        return List.copyOf(this.modifiers);
    }

    public void addTooltip(String tooltip) {
        if (tooltip != null) {
            this.tooltips.add(tooltip);
        }
    }

    public List<String> getTooltips() {
        return List.copyOf(this.tooltips);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sets the flag to true only for the parent's start check and restores it in finally.
     * Detection therefore leaves the stored flag unchanged even if the check throws.
     */
    public boolean detect(MachineContext context) {
        boolean previous = this.active;
        this.active = true;
        try {
            return super.canStart(context);
        } finally {
            this.active = previous;
        }
    }

    @Override
    public boolean canStart(MachineContext context) {
        // When inactive the requirement never blocks; when active it defers to the parent check.
        return !this.active || super.canStart(context);
    }

    @Override
    public boolean canFinish(MachineContext context) {
        return !this.active || super.canFinish(context);
    }

    @Override
    public boolean canEmit(MachineContext context, int numParallelism) {
        return true;
    }

    @Override
    public int getMaxParallelism(MachineContext context, int maxParallelism, List<Requirement> componentRequirements) {
        return this.active ? maxParallelism : maxParallelism;
    }

    @Override
    public String typeId() {
        return "modularmachinery:catalyst";
    }

    @Override
    public String describe() {
        return "Catalyst (optional): " + getIngredients().stream().map(RequirementItem::describe).toList();
    }

    @Override
    public Requirement scaled(float downsize, int purposes, IOType type, boolean plural) {
        // Only input scaling applies. Any other non-null type returns this unchanged, and null is
        // treated as input.
        if (type != null && type != IOType.INPUT) {
            return this;
        }
        // In plural mode, items and amounts stay as they are while weights and chance are scaled,
        // with weight floored at 0 and chance clamped to 0..1. Otherwise, items and amounts are
        // scaled and weights and chance are kept. Min and max are reordered so min never exceeds
        // max.
        List<Candidate> scaledCandidates = new ArrayList<>();
        for (Candidate candidate : getCandidates()) {
            RequirementItem item = plural ? candidate.item() : (RequirementItem) candidate.item().scaled(downsize, purposes, type, false);
            int minAmount = plural ? candidate.minAmount() : scale(candidate.minAmount(), downsize, purposes);
            int maxAmount = plural ? candidate.maxAmount() : scale(candidate.maxAmount(), downsize, purposes);
            float weight = plural ? Math.max(0f, Requirement.apply(candidate.weight(), downsize, purposes)) : candidate.weight();
            scaledCandidates.add(new Candidate(item, Math.min(minAmount, maxAmount), Math.max(minAmount, maxAmount), weight));
        }
        float chance = plural ? Math.max(0f, Math.min(1f, Requirement.apply(getChance(), downsize, purposes))) : getChance();
        RequirementCatalyst scaled = new RequirementCatalyst(scaledCandidates, chance);
        scaled.setParallelizeUnaffected(isParallelizeUnaffected());
        scaled.setParallelism(getParallelism());
        scaled.modifiers.addAll(this.modifiers);
        scaled.tooltips.addAll(this.tooltips);
        scaled.setActive(this.active);
        return copySelectorTo(scaled);
    }

    /**
     * Rounds the scaled amount to the nearest integer and floors it at 0.
     */
    private static int scale(int amount, float downsize, int purposes) {
        return Math.max(0, Math.round(Requirement.apply(amount, downsize, purposes)));
    }
}
