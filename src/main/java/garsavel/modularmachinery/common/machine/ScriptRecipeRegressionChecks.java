/*
 * Checks that recipes declared through ScriptRecipeRegistry are decoded faithfully, dispatch their
 * event handlers, merge into a RecipeLoader once per load, survive a client snapshot, reject
 * duplicate names and disappear after being cleared. A catalyst recipe is also round-tripped
 * through RecipeSnapshotCodec on its own. The registry's previous declarations are saved first and
 * registered again in the finally block, so the check leaves the global registry as it found it.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.ScriptRecipeRegistry;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.event.recipe.RecipeStartEvent;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class ScriptRecipeRegressionChecks {
    private ScriptRecipeRegressionChecks() {
    }

    public static void run() {
        // The list of declarations is taken before clear() so that the finally block can put them
        // back.
        List<JsonObject> saved = ScriptRecipeRegistry.snapshots();
        try {
            ScriptRecipeRegistry.clear();
            // The input uses a tag, a large amount, the parallel exemption and a selector tag, so
            // that loss of any one shows up after decoding.
            RequirementItem input = new RequirementItem(IOType.INPUT, "tag:forge:ingots/iron", 128);
            input.setParallelizeUnaffected(true);
            input.setSelectorTag("input_line");
            MachineRecipe recipe = new MachineRecipe("alloy_furnace", "script_registry_regression", 23, List.of(input),
                    null, true, 1, "core", -10);
            JsonObject source = RecipeSnapshotCodec.encode(recipe, Map.of());

            ScriptRecipeRegistry.register(source);
            AtomicInteger starts = new AtomicInteger();
            ScriptRecipeRegistry.registerHandlers(recipe.registryName(), Map.of(RecipeStartEvent.class,
                    List.of((Consumer<RecipeStartEvent>) event -> starts.incrementAndGet())));
            // A start event posted for this recipe must reach the handler registered under its
            // registry name exactly once.
            new RecipeStartEvent(null, new RecipeCraftingContext(recipe)).postEvent();
            require(starts.get() == 1, "recipe start callback was not dispatched");
            // The JSON is mutated after registering, and the loaded recipe time below must still
            // be 23, which shows that the registry kept its own copy.
            source.addProperty("duration", 999); // Published declarations must be immutable.

            RecipeLoader loader = new RecipeLoader();
            MachineLoader machines = MachineReloadListener.serverDefinitions().machines();
            loader.load(machines);
            MachineRecipe loaded = loader.getRecipe(recipe.registryName());
            require(loaded != null && loaded.recipeTime() == 23, "script registry did not freeze/merge its declaration");
            require(loaded.requirements().get(0) instanceof RequirementItem item
                    && item.getAmount() == 128 && item.getTag() != null
                    && item.isParallelizeUnaffected() && "input_line".equals(item.getSelectorTag()),
                    "script tag/amount/metadata changed after decoding");

            // The load has already merged the script recipe, so another install must add nothing.
            require(loader.installScriptRecipes(machines) == 0, "repeated script merge duplicated a recipe");
            int count = loader.getRecipeNames().size();
            loader.load(machines);
            require(loader.getRecipeNames().size() == count, "script recipe duplicated during reload");
            // A client loader rebuilt from the server snapshot must keep the parallel exemption on
            // the item.
            RecipeLoader client = RecipeLoader.fromSnapshot(loader.snapshot(), machines);
            require(((RequirementItem) client.getRecipe(recipe.registryName()).requirements().get(0)).isParallelizeUnaffected(),
                    "script parallel exemption was lost in client snapshot");

            RequirementCatalyst catalyst = new RequirementCatalyst(new RequirementItem(IOType.INPUT, "minecraft:diamond", 1));
            catalyst.addTooltip("catalyst effect");
            catalyst.addModifier(new RecipeModifier("modularmachinery:item", IOType.OUTPUT, 2F, RecipeModifier.OPERATION_MULTIPLY, false));
            MachineRecipe catalystRecipe = new MachineRecipe("alloy_furnace", "script_catalyst_regression", 10,
                    List.of(catalyst), null, true, 1, "", 0);
            JsonObject catalystSnapshot = RecipeSnapshotCodec.encode(catalystRecipe, Map.of());
            MachineRecipe catalystDecoded = RecipeSnapshotCodec.decode(catalystSnapshot);
            // The decoded catalyst must keep one modifier and one tooltip, and canStart(null) must
            // be true, which covers the path where no catalyst is present.
            require(catalystDecoded.requirements().get(0) instanceof RequirementCatalyst decoded
                    && decoded.getModifiers().size() == 1 && decoded.getTooltips().size() == 1
                    && decoded.canStart(null), "optional catalyst snapshot or absent-catalyst path failed");

            boolean duplicate = false;
            try {
                // A second registration under the same name must throw IllegalArgumentException
                // instead of replacing the first.
                ScriptRecipeRegistry.register(RecipeSnapshotCodec.encode(recipe, Map.of()));
            } catch (IllegalArgumentException expected) {
                duplicate = true;
            }
            require(duplicate, "duplicate script name silently replaced an earlier declaration");

            ScriptRecipeRegistry.clear();
            // After the registry is cleared, a reload must drop the recipe.
            loader.load(machines);
            require(loader.getRecipe(recipe.registryName()) == null, "deleted script recipe survived reload");
        } finally {
            ScriptRecipeRegistry.clear();
            for (JsonObject snapshot : saved) ScriptRecipeRegistry.register(snapshot);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
