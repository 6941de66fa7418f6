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
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Expands the vanilla furnace recipe list into MMCE recipes.
 *
 * <p>Every vanilla {@link SmeltingRecipe} becomes a machine recipe with one item input, one item
 * output and an energy input.
 *
 * <p>An ingredient with exactly one item or tag id becomes a plain item requirement. An ingredient
 * naming several ids becomes a {@link RequirementIngredientArray} of all of them at full quantity,
 * so any one of them fills the slot.
 */
public final class AdapterMinecraftFurnace extends RecipeAdapter {
    public static final ResourceLocation NAME = new ResourceLocation("minecraft", "furnace");

    /**
     * Duration in ticks of an adapter-built smelting recipe, before modifiers.
     */
    public static final int DEFAULT_TICK_TIME = 120;

    /**
     * FE/t an adapter-built smelting recipe draws, before modifiers.
     */
    public static final int DEFAULT_ENERGY_PER_TICK = 20;

    public AdapterMinecraftFurnace() {
        super(NAME);
    }

    @Override
    public Collection<MachineRecipe> createRecipesFor(final String owningMachine,
                                                      final List<RecipeModifier> modifiers,
                                                      final List<Requirement> additionalRequirements) {
        // Without a live server there is no recipe list, so the template is recorded as not
        // expanded and yields an empty collection instead of failing.
        RecipeManager manager = RecipeAdapters.recipeManager();
        if (manager == null) {
            RecipeAdapters.recordNotExpanded(NAME, "no recipe manager is available yet, so the vanilla smelting list cannot be read");
            return List.of();
        }
        RegistryAccess registries = RecipeAdapters.registryAccess();
        // Sort by id so successive expansions emit their recipes in the same order.
        List<SmeltingRecipe> smelting = new ArrayList<>(manager.m_44013_(RecipeType.f_44108_));
        smelting.sort(Comparator.comparing(recipe -> recipe.m_6423_().toString()));

        // Duration and energy are scaled once per expansion and shared by every emitted recipe. A
        // non-finite result from either one aborts the whole expansion, not just one recipe.
        Integer tickTime = durationWithModifiers(DEFAULT_TICK_TIME, modifiers);
        if (tickTime == null) {
            RecipeAdapters.recordNotExpanded(NAME, "a 'modularmachinery:duration' modifier produced a non-finite duration");
            return List.of();
        }
        Integer energyPerTick = energyWithModifiers(DEFAULT_ENERGY_PER_TICK, modifiers);
        if (energyPerTick == null) {
            RecipeAdapters.recordNotExpanded(NAME, "a 'modularmachinery:energy' modifier produced a non-finite value");
            return List.of();
        }

        List<MachineRecipe> out = new ArrayList<>(smelting.size());
        // Every sorted smelting recipe counts as a candidate and ends up either converted or in
        // exactly one skipped counter.
        Probe probe = new Probe(smelting.size(), tickTime, energyPerTick);
        for (SmeltingRecipe recipe : smelting) {
            InputDescriptor input = inputDescriptor(recipe);
            if (input == null) {
                probe.skippedNoSingleInput++;
                continue;
            }
            ItemStack output = recipe.m_8043_(registries);
            // A null or empty result stack is skipped, so every emitted recipe has a real output
            // id.
            if (output == null || output.m_41619_()) {
                probe.skippedNoOutput++;
                continue;
            }

            String outputId = idOf(output);
            // Each amount gets its own modifier pass: a modifier may be pinned to the INPUT or the
            // OUTPUT side only.
            Integer inAmount = scaledValue(input.amount(), modifiers, ITEM_TARGET, IOType.INPUT);
            // A result count of zero is treated as one before scaling, so the unscaled output is
            // never below one item.
            Integer outAmount = scaledValue(Math.max(1, output.m_41613_()), modifiers, ITEM_TARGET, IOType.OUTPUT);
            if (inAmount == null || outAmount == null) {
                probe.skippedNonFiniteModifier++;
                continue;
            }

            List<Requirement> requirements = newRequirementList();
            // Scaling can round an amount down to zero. That side is then left out rather than
            // carrying a zero-quantity requirement.
            if (inAmount > 0) {
                requirements.add(input.requirement(inAmount));
            }
            if (outAmount > 0) {
                requirements.add(new RequirementItem(IOType.OUTPUT, outputId, outAmount));
            }
            // Likewise, an energy modifier that brings FE/t down to 0 drops the energy input
            // entirely.
            if (energyPerTick > 0) {
                requirements.add(new RequirementEnergy(IOType.INPUT, energyPerTick));
            }
            // The extra requirements go into each recipe's own fresh list, but the same
            // requirement objects appear in every emitted recipe.
            requirements.addAll(additionalRequirements);

            // All recipes of one expansion share the current incId and differ only by input
            // description and output id, e.g.
            // "smelting_0_minecraft:iron_ore_minecraft:iron_ingot".
            out.add(createRecipeShell("smelting_" + incId + "_" + input.description() + "_" + outputId,
                    owningMachine, tickTime, requirements));

            probe.converted++;
            // Only the first converted recipe, in id order, is kept as the sample for the report.
            if (probe.firstInputId == null) {
                probe.firstRecipeId = recipe.m_6423_().toString();
                probe.firstInputId = input.description();
                probe.firstOutputId = outputId;
                probe.firstInputAmount = inAmount;
                probe.firstOutputAmount = outAmount;
                probe.firstExperience = recipe.m_43750_();
            }
        }
        // Advanced once per completed expansion, so the next expansion names its recipes with the
        // next number. The early returns above leave it unchanged.
        incId++;
        RecipeAdapters.recordProbe(NAME, probe);
        return out;
    }

    /**
     * The input as MMCE sees it: the set of item ids that satisfy it, plus how many of them one
     * conversion consumes.
     */
    private record InputDescriptor(List<String> ids, int amount) {
        Requirement requirement(final int scaledAmount) {
            // A single id stays a plain item requirement. With several ids, each candidate carries
            // the full scaled amount.
            if (ids.size() == 1) {
                return new RequirementItem(IOType.INPUT, ids.get(0), scaledAmount);
            }
            // Several ids: any one of them fills the slot.
            List<RequirementItem> candidates = ids.stream()
                    .map(id -> new RequirementItem(IOType.INPUT, id, scaledAmount))
                    .toList();
            return new RequirementIngredientArray(candidates, 1F);
        }

        String description() {
            return ids.size() == 1 ? ids.get(0) : "{" + String.join(", ", ids) + "}";
        }
    }

    /**
     * The recipe's first input as an {@link InputDescriptor}, or {@code null} if it cannot be
     * expressed as MMCE item ids at all.
     *
     * <p>The ids are read from the ingredient's JSON form; the item expansion is only used as a
     * fallback when the JSON yields nothing.
     */
    @Nullable
    private static InputDescriptor inputDescriptor(final SmeltingRecipe recipe) {
        NonNullList<Ingredient> ingredients = recipe.m_7527_();
        // A recipe with no ingredients has nothing to consume and is skipped.
        if (ingredients.isEmpty()) {
            return null;
        }
        // Only the first ingredient is read, since a furnace has a single input slot.
        Ingredient ingredient = ingredients.get(0);
        // Keeps the JSON order and stores an id listed twice only once, so the candidate order and
        // the description stay stable.
        Set<String> alternatives = new LinkedHashSet<>();
        collectIngredientIds(ingredient.m_43942_(), alternatives);
        if (alternatives.isEmpty()) {
            // An ingredient the adapter cannot read from the JSON: fall back to the stock
            // expansion, and only if it really is a single item.
            ItemStack[] items = ingredient.m_43908_();
            if (items.length == 1 && !items[0].m_41619_()) {
                alternatives.add(idOf(items[0]));
            }
        }
        // Neither the JSON nor the fallback gave an id. The caller counts this under
        // skippedNoSingleInput.
        if (alternatives.isEmpty()) {
            return null;
        }
        // Smelting consumes one unit of its input.
        return new InputDescriptor(List.copyOf(alternatives), 1);
    }

    /**
     * Collects every item id and tag id (prefixed with {@code tag:}) from a vanilla ingredient JSON.
     */
    private static void collectIngredientIds(final JsonElement element, final Set<String> out) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectIngredientIds(child, out);
            }
            return;
        }
        // Bare primitives, such as a plain string, contribute nothing.
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        // A tag entry wins over an item entry in the same object. Strings that do not parse as a
        // resource location are dropped without notice.
        if (object.has("tag") && object.get("tag").isJsonPrimitive()) {
            String tag = object.get("tag").getAsString();
            if (ResourceLocation.m_135820_(tag) != null) {
                out.add("tag:" + tag);
            }
        } else if (object.has("item") && object.get("item").isJsonPrimitive()) {
            String item = object.get("item").getAsString();
            if (ResourceLocation.m_135820_(item) != null) {
                out.add(item);
            }
        }
    }

    private static String idOf(final ItemStack stack) {
        // An item with no registry key maps to "minecraft:air".
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? "minecraft:air" : id.toString();
    }

    /**
     * What one expansion produced, for the end-of-load report.
     */
    public static final class Probe {
        /**
         * candidates, tickTime and energyPerTick are fixed at construction. The counters and the
         * first-recipe sample are filled in while the expansion loop runs.
         */
        public final int candidates;
        public final int tickTime;
        public final int energyPerTick;
        public int converted;
        public int skippedNoSingleInput;
        public int skippedNoOutput;
        public int skippedNonFiniteModifier;
        public String firstRecipeId;
        public String firstInputId;
        public String firstOutputId;
        public int firstInputAmount;
        public int firstOutputAmount;
        public float firstExperience;

        Probe(final int candidates, final int tickTime, final int energyPerTick) {
            this.candidates = candidates;
            this.tickTime = tickTime;
            this.energyPerTick = energyPerTick;
        }

        @Override
        public String toString() {
            return converted + "/" + candidates + " converted, "
                    + skippedNoSingleInput + " skipped (input is a tag or a multi-item ingredient), "
                    + skippedNoOutput + " skipped (empty output), "
                    + skippedNonFiniteModifier + " skipped (non-finite modifier)"
                    + "; duration=" + tickTime + "t, energy=" + energyPerTick + " FE/t";
        }
    }
}
