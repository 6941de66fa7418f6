package garsavel.modularmachinery.common.machine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-machine registry of named element groups.
 */
public final class MachineVariables {

    /**
     * Insertion order is kept, so asMap() iterates variables in registration order.
     */
    private final Map<String, List<String>> variables = new LinkedHashMap<>();

    /** Registers (or replaces) a variable's element list. */
    public void put(String name, List<String> elements) {
        // Stores an immutable copy, so later edits to the caller's list have no effect.
        // List.copyOf rejects null elements.
        variables.put(name, List.copyOf(elements));
    }

    public boolean isVariable(String name) {
        return variables.containsKey(name);
    }

    /** The raw element list for a variable, {@code null} when unknown. */
    public List<String> get(String name) {
        return variables.get(name);
    }

    public Map<String, List<String>> asMap() {
        // Returns the live map; changes through it alter this registry.
        return variables;
    }

    public int size() {
        return variables.size();
    }

    /**
     * Resolves a variable reference to its element list; a name that is not a
     * registered variable is split on commas, or else resolves to a
     * single-element list of itself.
     */
    public List<String> resolve(String name) {
        // Null or empty names resolve to an empty list.
        if (name == null || name.isEmpty()) {
            return List.of();
        }
        List<String> bound = variables.get(name);
        // A registered variable wins even if its name contains a comma.
        if (bound != null) {
            return bound;
        }
        if (name.indexOf(',') >= 0) {
            // No trimming, and trailing empties dropped: "a, b" gives ["a", " b"], "a,," gives
            // ["a"].
            return List.of(name.split(","));
        }
        return List.of(name);
    }

}
