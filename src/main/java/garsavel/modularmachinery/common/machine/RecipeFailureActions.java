/*
 * Maps the lowercase names "reset", "still" and "decrease" to failure actions through a map filled
 * once in a static block. byName falls back to the configured default from Config for a null or
 * unknown name, while byNameWithoutConfig falls back to STILL and never reads Config.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.data.Config;

import java.util.HashMap;
import java.util.Map;

public enum RecipeFailureActions {
    RESET("reset"),
    STILL("still"),
    DECREASE("decrease");
    private static final Map<String, RecipeFailureActions> NAME_MAP = new HashMap<>();

    static {
        for (RecipeFailureActions value : values()) {
            NAME_MAP.put(value.name, value);
        }
    }

    private final String name;

    RecipeFailureActions(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static RecipeFailureActions byName(String name) {
        // The map lookup is case-sensitive, so "RESET" misses and gets the default action.
        RecipeFailureActions action = name == null ? null : NAME_MAP.get(name);
        return action == null ? getDefaultAction() : action;
    }

    public static RecipeFailureActions byNameWithoutConfig(String name) {
        RecipeFailureActions action = name == null ? null : NAME_MAP.get(name);
        return action == null ? RecipeFailureActions.STILL : action;
    }

    public static RecipeFailureActions getDefaultAction() {
        return Config.defaultFailureAction();
    }
}
