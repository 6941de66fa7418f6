/*
 * Turns each cooking recipe of one vanilla recipe type into a machine recipe made of an item
 * input, an item output and an energy input, with modifiers scaling the duration, the energy and
 * both amounts. Source recipes come from the shared recipe manager and are sorted by the string
 * form of m_6423_, so the output order doesn't depend on the manager's iteration order. A recipe
 * whose input or output can't be expressed as item ids is skipped without failing the rest.
 */
package garsavel.modularmachinery.common.crafting.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class AdapterMinecraftCooking<T extends AbstractCookingRecipe> extends RecipeAdapter {

    public static final ResourceLocation BLASTING = new ResourceLocation("minecraft", "blasting");
    public static final ResourceLocation SMOKING = new ResourceLocation("minecraft", "smoking");
    public static final ResourceLocation CAMPFIRE = new ResourceLocation("minecraft", "campfire_cooking");

    private final RecipeType<T> type;
    private final int defaultDuration;

    public AdapterMinecraftCooking(ResourceLocation registryName, RecipeType<T> type, int defaultDuration) {
        super(registryName);
        this.type = type;
        this.defaultDuration = defaultDuration;
    }

    @Override
    public Collection<MachineRecipe> createRecipesFor(
            String owningMachine,
            List<RecipeModifier> modifiers,
            List<Requirement> additionalRequirements
    ) {
        RecipeManager manager = RecipeAdapters.recipeManager();
        // Without a recipe manager nothing can be read, so the adapter records why and returns an
        // empty collection instead of failing.
        if (manager == null) {
            RecipeAdapters.recordNotExpanded(getRegistryName(), "no recipe manager is available yet");
            return List.of();
        }
        RegistryAccess registries = RecipeAdapters.registryAccess();
        List<T> source = new ArrayList<>(manager.m_44013_(type));
        source.sort(Comparator.comparing(recipe -> recipe.m_6423_().toString()));
        // Duration and energy (base 20) are computed once per call and shared by every recipe. A
        // null from either means a modifier produced a non-finite value, which abandons the whole
        // expansion.
        Integer duration = durationWithModifiers(defaultDuration, modifiers);
        Integer energy = energyWithModifiers(20, modifiers);
        if (duration == null || energy == null) {
            RecipeAdapters.recordNotExpanded(getRegistryName(), "a recipe modifier produced a non-finite value");
            return List.of();
        }

        List<MachineRecipe> result = new ArrayList<>(source.size());
        for (T recipe : source) {
            InputDescriptor input = inputDescriptor(recipe);
            ItemStack output = recipe.m_8043_(registries);
            if (input == null || output == null || output.m_41619_()) continue;
            Integer inputAmount = scaledValue(input.amount, modifiers, "modularmachinery:item", garsavel.modularmachinery.common.machine.IOType.INPUT);
            // The output count is raised to at least 1 before scaling. A null from scaledValue
            // drops only this recipe.
            Integer outputAmount = scaledValue(Math.max(1, output.m_41613_()), modifiers, "modularmachinery:item", garsavel.modularmachinery.common.machine.IOType.OUTPUT);
            if (inputAmount == null || outputAmount == null) continue;
            List<Requirement> requirements = newRequirementList();
            // A scaled amount of 0 leaves that requirement out instead of adding a zero-sized one,
            // and zero energy does the same.
            if (inputAmount > 0) requirements.add(input.requirement(inputAmount));
            if (outputAmount > 0) requirements.add(new garsavel.modularmachinery.common.crafting.requirement.RequirementItem(
                    garsavel.modularmachinery.common.machine.IOType.OUTPUT, idOf(output), outputAmount));
            if (energy > 0) requirements.add(new RequirementEnergy(garsavel.modularmachinery.common.machine.IOType.INPUT, energy));
            requirements.addAll(additionalRequirements);
            // Names join the m_135815_ value of the registry name, incId, the input description
            // and the output id with underscores.
            result.add(createRecipeShell(
                getRegistryName().m_135815_() + "_" + incId + "_" + input.description() + "_" + idOf(output),
                owningMachine,
                duration,
                requirements
            ));
        }
        // incId advances once per call, after the loop, so all recipes of one call share it and a
        // repeated call yields different names.
        incId++;
        return result;
    }

    @Nullable
    private static InputDescriptor inputDescriptor(AbstractCookingRecipe recipe) {
        // Only the first ingredient is read. Its JSON form supplies item and tag ids, and if that
        // yields none, a single concrete stack serves as a fallback. The input amount is always 1
        // before scaling.
        NonNullList<Ingredient> ingredients = recipe.m_7527_();
        if (ingredients.isEmpty()) return null;
        Set<String> alternatives = new LinkedHashSet<>();
        collectIngredientIds(ingredients.get(0).m_43942_(), alternatives);
        if (alternatives.isEmpty()) {
            ItemStack[] items = ingredients.get(0).m_43908_();
            if (items.length == 1 && !items[0].m_41619_()) alternatives.add(idOf(items[0]));
        }
        return alternatives.isEmpty() ? null : new InputDescriptor(List.copyOf(alternatives), 1);
    }

    /**
     * Walks arrays recursively and takes from each object its tag, prefixed with tag:, or failing
     * that its item id. Strings for which ResourceLocation.m_135820_ returns null are dropped, and
     * the set removes duplicates while keeping first-seen order.
     */
    private static void collectIngredientIds(JsonElement element, Set<String> out) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) collectIngredientIds(child, out);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        if (object.has("tag") && object.get("tag").isJsonPrimitive()) {
            String tag = object.get("tag").getAsString();
            if (ResourceLocation.m_135820_(tag) != null) out.add("tag:" + tag);
        } else if (object.has("item") && object.get("item").isJsonPrimitive()) {
            String item = object.get("item").getAsString();
            if (ResourceLocation.m_135820_(item) != null) out.add(item);
        }
    }

    private static String idOf(ItemStack stack) {
        // An item with no registry key falls back to minecraft:air, so ids used in names and
        // requirements are never null.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? "minecraft:air" : id.toString();
    }

    private record InputDescriptor(List<String> ids, int amount) {
        /**
         * One id becomes a plain item input. Several ids become an ingredient array of item
         * inputs, each candidate carrying the full scaled amount.
         */
        Requirement requirement(int scaledAmount) {
            if (ids.size() == 1) return new garsavel.modularmachinery.common.crafting.requirement.RequirementItem(
                    garsavel.modularmachinery.common.machine.IOType.INPUT, ids.get(0), scaledAmount);
            return new RequirementIngredientArray(
                    ids.stream().map(id -> new garsavel.modularmachinery.common.crafting.requirement.RequirementItem(
                            garsavel.modularmachinery.common.machine.IOType.INPUT, id, scaledAmount)).toList(),
                    1.0F
            );
        }

        String description() {
            // A single id prints as is; several ids are joined inside braces, so ids a and b print
            // as {a, b}.
            return ids.size() == 1 ? ids.get(0) : "{" + String.join(", ", ids) + "}";
        }
    }
}
