/*
 * Collects script-supplied item checkers and modifiers keyed by requirement position, and for
 * ingredient arrays also by candidate position, then attaches them to a recipe's requirement list
 * in apply. Registration happens before apply, and the linked maps keep insertion order so the
 * attachments replay in the order they were registered.
 */
package garsavel.modularmachinery.common.crafting;

import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScriptRecipeCallbacks {

    private final Map<Integer, ItemRequirementChecker> checkers = new LinkedHashMap<>();
    private final Map<Integer, List<ItemRequirementModifier>> modifiers = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, ItemRequirementChecker>> arrayCheckers = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, List<ItemRequirementModifier>>> arrayModifiers = new LinkedHashMap<>();

    /**
     * Each index holds one checker: a later call for the same index replaces the earlier one, and
     * a null checker is ignored.
     */
    public void setChecker(int requirementIndex, ItemRequirementChecker checker) {
        if (checker != null) checkers.put(requirementIndex, checker);
    }

    public void addModifier(int requirementIndex, ItemRequirementModifier modifier) {
        // Modifiers accumulate per index instead of replacing each other. For example, two calls
        // for index 3 attach both, in call order.
        if (modifier != null) modifiers.computeIfAbsent(requirementIndex, ignored -> new ArrayList<>()).add(modifier);
    }

    public void setArrayChecker(int requirementIndex, int candidateIndex, ItemRequirementChecker checker) {
        if (checker != null) arrayCheckers.computeIfAbsent(requirementIndex, ignored -> new LinkedHashMap<>())
                .put(candidateIndex, checker);
    }

    public void addArrayModifier(int requirementIndex, int candidateIndex, ItemRequirementModifier modifier) {
        if (modifier != null) arrayModifiers.computeIfAbsent(requirementIndex, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(candidateIndex, ignored -> new ArrayList<>()).add(modifier);
    }

    /**
     * Entries whose index is out of range, or points at a requirement of the wrong type, are
     * skipped silently. Plain items get checkers before modifiers, then arrays get candidate
     * checkers before candidate modifiers. The stored entries stay in place after the call.
     */
    public void apply(List<Requirement> requirements) {
        checkers.forEach((index, checker) -> {
            if (index >= 0 && index < requirements.size() && requirements.get(index) instanceof RequirementItem item) {
                item.setItemChecker(checker);
            }
        });
        modifiers.forEach((index, values) -> {
            if (index >= 0 && index < requirements.size() && requirements.get(index) instanceof RequirementItem item) {
                values.forEach(item::addItemModifier);
            }
        });
        arrayCheckers.forEach((index, values) -> {
            if (index >= 0 && index < requirements.size()
                    && requirements.get(index) instanceof RequirementIngredientArray array) {
                values.forEach(array::setCandidateChecker);
            }
        });
        arrayModifiers.forEach((index, values) -> {
            if (index >= 0 && index < requirements.size()
                    && requirements.get(index) instanceof RequirementIngredientArray array) {
                values.forEach((candidateIndex, candidateModifiers) -> candidateModifiers
                        .forEach(modifier -> array.addCandidateModifier(candidateIndex, modifier)));
            }
        });
    }
}
