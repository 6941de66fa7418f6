/*
 * Holds process-wide script recipe data: JSON recipe fragments by name, event handlers by recipe
 * name and event class, and callback sets applied when a recipe is built. All of this state is
 * static and guarded by the class lock, and clear resets all three maps together.
 */
package garsavel.modularmachinery.common.crafting;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.event.recipe.RecipeEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ScriptRecipeRegistry {

    private static final Map<String, JsonObject> recipes = new LinkedHashMap<>();
    private static final Map<String, Map<Class<?>, List<Consumer<Object>>>> handlers = new LinkedHashMap<>();
    private static final Map<String, ScriptRecipeCallbacks> callbacks = new LinkedHashMap<>();

    private ScriptRecipeRegistry() {}

    public static synchronized void clear() {
        recipes.clear();
        handlers.clear();
        callbacks.clear();
    }

    public static synchronized void registerCallbacks(String recipeName, ScriptRecipeCallbacks callbackSet) {
        if (recipeName != null && callbackSet != null) callbacks.put(recipeName, callbackSet);
    }

    public static synchronized void applyCallbacks(String recipeName, MachineRecipe recipe) {
        ScriptRecipeCallbacks callbackSet = callbacks.get(recipeName);
        if (callbackSet != null && recipe != null) {
            callbackSet.apply(recipe.requirements());
        }
    }

    public static synchronized void register(JsonObject fragment) {
        // The fragment must carry a name field. A repeated name throws instead of overwriting, and
        // a deep copy is stored so later edits to the caller's object don't change the registered
        // recipe.
        String name = fragment.get("name").getAsString();
        if (recipes.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate script recipe: " + name);
        }
        recipes.put(name, fragment.deepCopy());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static synchronized void registerHandlers(
        String recipeName,
        Map<Class<?>, List<Consumer<?>>> declaredHandlers
    ) {
        // Handlers merge into any already registered for the same recipe and event class,
        // appending in order; null lists and null handlers are skipped.
        if (declaredHandlers == null || declaredHandlers.isEmpty()) return;
        Map<Class<?>, List<Consumer<Object>>> copy =
            handlers.computeIfAbsent(recipeName, ignored -> new LinkedHashMap<>());
        declaredHandlers.forEach((type, callbacks) -> {
            if (callbacks == null) return;
            List<Consumer<Object>> target = copy.computeIfAbsent(type, ignored -> new ArrayList<>());
            for (Consumer<?> callback : callbacks) {
                if (callback != null) target.add((Consumer) callback);
            }
        });
    }

    public static void dispatch(RecipeEvent event) {
        if (event == null || event.getContext() == null || event.getContext().getRecipe() == null) return;
        String recipeName = event.getContext().getRecipe().registryName();
        List<Consumer<Object>> callbacks;
        synchronized (ScriptRecipeRegistry.class) {
            // Lookup uses the event's exact class, so a handler registered for a superclass of the
            // event is not found. The list is copied under the lock and run outside it, so a
            // handler that registers more handlers doesn't disturb this iteration.
            Map<Class<?>, List<Consumer<Object>>> byType = handlers.get(recipeName);
            callbacks = byType == null
                ? List.of()
                : List.copyOf(byType.getOrDefault(event.getClass(), List.of()));
        }
        for (Consumer<Object> callback : callbacks) {
            try {
                callback.accept(event);
            } catch (Throwable failure) {
                Modularmachinery.LOG.warn(
                    "[MMCE] CraftTweaker recipe event handler failed for {}", recipeName, failure);
            }
            if (event.isCanceled()) break;
        }
    }

    public static synchronized List<JsonObject> snapshots() {
        return recipes.values().stream().map(JsonObject::deepCopy).toList();
    }
}
