/*
 * Fluent builder that scripts use to describe a named core factory thread: an ordered list of
 * recipe names plus two keyed sets of recipe modifiers. Each add method checks its input, changes
 * the builder and returns it so calls can be chained. addToMachine then passes the whole builder
 * to MachineModifierFacade for the named controller. The getters return immutable copies, so later
 * changes to the builder do not affect what was already read.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.FactoryRecipeThread")
public final class FactoryRecipeThreadBuilder {

    private final String threadName;
    private final List<String> recipeNames = new ArrayList<>();
    /**
     * Maps keyed by modifier key; adding under a key that already exists replaces the earlier
     * modifier.
     */
    private final Map<String, RecipeModifier> permanentModifiers = new LinkedHashMap<>();
    private final Map<String, RecipeModifier> semiPermanentModifiers = new LinkedHashMap<>();

    private FactoryRecipeThreadBuilder(String threadName) {
        if (threadName == null || threadName.isBlank()) {
            throw new IllegalArgumentException("core factory thread name cannot be empty");
        }
        this.threadName = threadName;
    }

    @ZenCodeType.Method
    public static FactoryRecipeThreadBuilder createCoreThread(String name) {
        return new FactoryRecipeThreadBuilder(name);
    }

    @ZenCodeType.Method
    public FactoryRecipeThreadBuilder addRecipe(String recipeName) {
        if (recipeName == null || recipeName.isBlank()) {
            throw new IllegalArgumentException("recipe name cannot be empty");
        }
        // Duplicates are ignored, so adding "a", "b", "a" leaves [a, b] in first-seen order.
        if (!recipeNames.contains(recipeName)) {
            recipeNames.add(recipeName);
        }
        return this;
    }

    @ZenCodeType.Method
    public FactoryRecipeThreadBuilder addRecipes(String[] recipeNames) {
        // A null array does nothing, but a null or blank element throws from addRecipe, and the
        // elements before it stay added.
        if (recipeNames != null) {
            for (String recipeName : recipeNames) {
                addRecipe(recipeName);
            }
        }
        return this;
    }

    @ZenCodeType.Method
    public FactoryRecipeThreadBuilder addModifier(String key, RecipeModifier modifier) {
        if (key == null || key.isBlank() || modifier == null) {
            throw new IllegalArgumentException("modifier key/value required");
        }
        // Modifiers added here go to the semi-permanent map.
        semiPermanentModifiers.put(key, modifier);
        return this;
    }

    @ZenCodeType.Method
    public FactoryRecipeThreadBuilder addPermanentModifier(String key, RecipeModifier modifier) {
        if (key == null || key.isBlank() || modifier == null) {
            throw new IllegalArgumentException("modifier key/value required");
        }
        permanentModifiers.put(key, modifier);
        return this;
    }

    @ZenCodeType.Method
    public boolean addToMachine(String machineController) {
        // Returns whatever the facade reports; the builder itself can still be changed afterwards.
        return MachineModifierFacade.addCoreThread(machineController, this);
    }

    @ZenCodeType.Getter("threadName")
    public String getThreadName() {
        return threadName;
    }

    @ZenCodeType.Getter("recipeNames")
    public List<String> getRecipeNames() {
        return List.copyOf(recipeNames);
    }

    public Map<String, RecipeModifier> getPermanentModifiers() {
        // Map.copyOf does not keep the insertion order of the LinkedHashMap in the map it returns.
        return Map.copyOf(permanentModifiers);
    }

    public Map<String, RecipeModifier> getSemiPermanentModifiers() {
        return Map.copyOf(semiPermanentModifiers);
    }
}
