/*
 * Builds the JSON snapshot the machine editor reads: each loaded machine with its display and
 * registration flags, plus the recipes bound to it, marked up for what may be edited. create
 * serializes this to a string. withLocalDrafts parses such a string and re-adds recipes flagged
 * newRecipe from a local snapshot that the fresh one does not yet contain, so drafts survive a
 * refresh.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.registry.DedicatedControllers;

public final class MachineEditorSnapshot {
    private MachineEditorSnapshot() {
    }

    /**
     * Machines and recipes are matched by their "name" elements. A fresh recipe with the same name
     * wins over the draft, and drafts of machines missing from the fresh snapshot are dropped.
     * Copies are deep, so the local snapshot is not changed.
     */
    public static JsonObject withLocalDrafts(String snapshot, JsonObject localSnapshot) {
        JsonObject result = JsonParser.parseString(snapshot).getAsJsonObject();
        if (!localSnapshot.has("machines")) {
            return result;
        }
        for (JsonElement oldMachineElement : localSnapshot.getAsJsonArray("machines")) {
            JsonObject oldMachine = oldMachineElement.getAsJsonObject();
            for (JsonElement newMachineElement : result.getAsJsonArray("machines")) {
                JsonObject newMachine = newMachineElement.getAsJsonObject();
                if (!oldMachine.get("name").equals(newMachine.get("name"))) {
                    continue;
                }
                for (JsonElement oldRecipeElement : oldMachine.getAsJsonArray("recipes")) {
                    JsonObject recipe = oldRecipeElement.getAsJsonObject();
                    if (!recipe.has("newRecipe") || !recipe.get("newRecipe").getAsBoolean()) {
                        continue;
                    }
                    boolean exists = false;
                    for (JsonElement newRecipeElement : newMachine.getAsJsonArray("recipes")) {
                        if (recipe.get("name").equals(
                                newRecipeElement.getAsJsonObject().get("name"))) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        newMachine.getAsJsonArray("recipes").add(recipe.deepCopy());
                    }
                }
            }
        }
        return result;
    }

    public static String create(MachineLoader machines, RecipeLoader recipes) {
        JsonObject result = new JsonObject();
        result.addProperty("defaultRecipeParallelized",
                Config.recipeParallelizeEnabledByDefault());
        JsonArray machineArray = new JsonArray();
        // The recipe snapshot is taken once and filtered per machine by its "machine" field;
        // elements that are not objects are skipped.
        JsonArray recipeArray = recipes.snapshot();
        for (DynamicMachine machine : machines.all()) {
            JsonObject json = new JsonObject();
            json.addProperty("name", machine.getRegistryName());
            json.addProperty("localizedName", machine.getLocalizedName());
            json.addProperty("editableName", true);
            // Masks off the top byte, so 0xFF3366CC is sent as 0x3366CC.
            json.addProperty("color", machine.getDefinedColor() & 0xFFFFFF);
            json.addProperty("hasFactory", machine.isHasFactory());
            // Both flags negate a check on the stack DedicatedControllers builds for the
            // controller and factory variants.
            json.addProperty("controllerRegistered",
                    !DedicatedControllers.stack(machine.getRegistryName(), false).m_41619_());
            json.addProperty("factoryRegistered",
                    !DedicatedControllers.stack(machine.getRegistryName(), true).m_41619_());
            JsonArray interfaceTypes = new JsonArray();
            SmartInterfaceEditor.options(machine).forEach(interfaceTypes::add);
            json.add("smartInterfaceTypes", interfaceTypes);
            JsonArray machineRecipes = new JsonArray();
            for (JsonElement element : recipeArray) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject recipe = element.getAsJsonObject();
                if (!machine.getRegistryName().equals(recipe.get("machine").getAsString())) {
                    continue;
                }
                // Deep-copied so annotations never leak into the shared recipeArray used for other
                // machines.
                JsonObject serialized = recipe.deepCopy();
                // A recipe without a name is added as-is, with no editability markup.
                if (serialized.has("name")) {
                    String recipeName = serialized.get("name").getAsString();
                    boolean editable = recipes.isSourceEditable(recipeName);
                    serialized.addProperty("editable", editable);
                    JsonArray selectorTags = new JsonArray();
                    SelectorBindingEditor.options(recipeName, machines, recipes)
                            .forEach(selectorTags::add);
                    serialized.add("selectorTags", selectorTags);
                    JsonArray recipeInterfaceTypes = new JsonArray();
                    SmartInterfaceEditor.options(recipeName, machines, recipes)
                            .forEach(recipeInterfaceTypes::add);
                    serialized.add("smartInterfaceTypes", recipeInterfaceTypes);
                    MachineRecipe runtimeRecipe = recipes.getRecipe(recipeName);
                    // Assumes the serialized "requirements" array lines up index for index with
                    // the runtime requirements. Every per-requirement flag is false when the
                    // recipe itself is not editable.
                    for (int index = 0; index < runtimeRecipe.requirements().size(); index++) {
                        serialized.getAsJsonArray("requirements").get(index).getAsJsonObject()
                                .addProperty("editableSelector",
                                        editable && runtimeRecipe.requirements().get(index)
                                                instanceof SelectorRequirement);
                        Requirement requirement = runtimeRecipe.requirements().get(index);
                        JsonObject requirementJson = serialized.getAsJsonArray("requirements")
                                .get(index).getAsJsonObject();
                        requirementJson.addProperty("editableBatch",
                                editable && RequirementBatchEditor.supports(requirement));
                        requirementJson.addProperty("editableTrigger",
                                editable && RequirementTriggerEditor.supports(requirement));
                        // Trigger fields are refreshed from the runtime requirement only when the
                        // source JSON declares them, and removed otherwise. When no source is
                        // found, the serialized values stay as they were.
                        JsonObject source = recipes.getRequirementSource(requirement);
                        if (source != null) {
                            if (source.has("triggerTime")) {
                                requirementJson.addProperty("triggerTime",
                                        requirement.getTriggerTime());
                            } else {
                                requirementJson.remove("triggerTime");
                            }
                            if (source.has("triggerRepeatable")) {
                                requirementJson.addProperty("triggerRepeatable",
                                        requirement.isTriggerRepeatable());
                            } else {
                                requirementJson.remove("triggerRepeatable");
                            }
                        }
                        requirementJson.addProperty("batchPolicy", RequirementBatchEditor.policy(
                                recipes.getRequirementSource(requirement)));
                    }
                    // The read-only reason depends only on whether the source path starts with
                    // "CraftTweaker:".
                    if (!editable) {
                        String path = recipes.getSourcePath(recipeName);
                        serialized.addProperty("readOnlyReason",
                                path != null && path.startsWith("CraftTweaker:")
                                        ? "由 CraftTweaker 脚本生成，请在源脚本中修改"
                                        : "由适配器自动生成，请修改适配器模板或源配方");
                    }
                }
                machineRecipes.add(serialized);
            }
            json.add("recipes", machineRecipes);
            machineArray.add(json);
        }
        result.add("machines", machineArray);
        return result.toString();
    }
}
