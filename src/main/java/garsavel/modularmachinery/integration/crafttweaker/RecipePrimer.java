/*
 * Builds one Modular Machinery recipe from a script as a Gson JSON object and registers it when
 * scripts reload. The constructor fills in the recipe header and attaches the requirements array.
 * Each add method appends one requirement object through append, and that object becomes the
 * target of the set methods that follow it. Item checkers and modifiers go into callbacks under
 * the requirement's index, and event consumers go into eventHandlers under their event class.
 * build validates a deep copy through snapshot, then queues a runtime action that registers that
 * copy, the callbacks and the handlers under the recipe name.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.CraftTweakerConstants;
import com.blamejared.crafttweaker.api.action.base.IRuntimeAction;
import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.data.IData;
import com.blamejared.crafttweaker.api.fluid.IFluidStack;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.ingredient.IIngredientWithAmount;
import com.blamejared.crafttweaker.api.ingredient.type.IIngredientList;
import com.blamejared.crafttweaker.api.ingredient.type.TagIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.zencode.IScriptLoadSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.ScriptRecipeCallbacks;
import garsavel.modularmachinery.common.crafting.ScriptRecipeRegistry;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFailureEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFinishEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeStartEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeTickEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeCheckEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeFailureEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeFinishEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeStartEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeTickEvent;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.Logger;
import org.openzen.zencode.java.ZenCodeType;

/**
 * Exposed to scripts under this ZenCode name; every add and set method returns this, so script
 * calls can be chained.
 */
@ZenCodeType.Name("mods.modularmachinery.RecipePrimer")
@ZenRegister
public final class RecipePrimer {
    /**
     * Root recipe JSON. The constructor and the recipe-level setters write its header fields, and
     * snapshot validates and copies what it holds.
     */
    private final JsonObject recipe = new JsonObject();
    /**
     * The constructor places this same array object under requirements in recipe, so appending
     * here changes recipe directly. A requirement's position in this array is the index that
     * callbacks are keyed by.
     */
    private final JsonArray requirements = new JsonArray();
    /**
     * Maps an event class to its consumers; LinkedHashMap and ArrayList keep both the classes and
     * the consumers in the order they were added. Pre and post variants are stored as wrappers
     * that test the event phase.
     */
    private final Map<Class<?>, List<Consumer<?>>> eventHandlers = new LinkedHashMap<>();
    /**
     * Holds item checkers and modifiers keyed by requirement index; array checkers and modifiers
     * are also keyed by chance.
     */
    private final ScriptRecipeCallbacks callbacks = new ScriptRecipeCallbacks();
    /**
     * The most recently appended requirement, which is always the final element of requirements.
     * It stays null until the first add call, and last() and lastRequirement() test for that.
     */
    private JsonObject last;

    /**
     * maxThreads starts at -1 and threadName starts empty until setMaxThreads or setThreadName
     * overwrite them.
     */
    RecipePrimer(String name, String machine, int duration, int priority, boolean cancellable) {
        recipe.addProperty("name", name);
        recipe.addProperty("machine", machine);
        recipe.addProperty("duration", duration);
        recipe.addProperty("priority", priority);
        recipe.addProperty("cancel", cancellable);
        recipe.addProperty("maxThreads", -1);
        recipe.addProperty("threadName", "");
        recipe.add("requirements", requirements);
    }

    /**
     * Prefixes the type with the mod namespace and maps the flag to io-type; for example, (fluid,
     * false) gives type modularmachinery:fluid with io-type output. The object is appended before
     * the caller fills it, and callers keep writing into it after it is already in the array.
     */
    private JsonObject append(String type, boolean input) {
        this.last = new JsonObject();
        last.addProperty("type", "modularmachinery:" + type);
        last.addProperty("io-type", input ? "input" : "output");
        requirements.add(last);
        return last;
    }
    /**
     * Guards the set methods. They configure only the newest requirement, so calling one before
     * any add throws.
     */
    private JsonObject last() {
        if (last == null) throw new IllegalStateException("Add a requirement before configuring it");
        return last;
    }
    /**
     * Narrows to int and rejects anything outside 1 to Integer.MAX_VALUE: 64 returns 64, while 0,
     * a negative count or 3000000000 throws. Taking a long lets the energy and fluid paths
     * range-check large values before narrowing.
     */
    private static int amount(long value) { if (value < 1 || value > Integer.MAX_VALUE) throw new IllegalArgumentException("Amount must be 1.." + Integer.MAX_VALUE); return (int) value; }
    /**
     * Writes the tag's string form under nbt; a null tag leaves the key absent.
     */
    private static void nbt(JsonObject json, CompoundTag tag) { if (tag != null) json.addProperty("nbt", tag.toString()); }

    /**
     * Builds the item, amount and nbt fields shared by plain item, alternative and catalyst
     * entries. The item id is the registry key of the stack's item, and the amount passed in
     * replaces the stack's own count. A stack whose m_41619_ check is true is rejected.
     */
    private JsonObject itemEntry(ItemStack stack, int amount) {
        if (stack.m_41619_()) throw new IllegalArgumentException("Empty item ingredient");
        JsonObject json = new JsonObject();
        json.addProperty("item", ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
        json.addProperty("amount", amount(amount));
        nbt(json, stack.m_41783_());
        return json;
    }

    /**
     * Picks the JSON shape from the ingredient's runtime type and the direction. A stack becomes
     * an item requirement in either direction. For inputs, a tag becomes an item requirement with
     * a tag: id, and a list becomes ingredient_array_input. For outputs, both tags and lists
     * become ingredient_array_input. Every branch starts chance at 1.
     */
    private RecipePrimer addItem(IIngredient ingredient, int amount, boolean input) {
        if (ingredient instanceof IItemStack stack) {
            JsonObject json = append("item", input);
            // Copies the fields of a standalone entry into the appended requirement, so they sit
            // beside type and io-type.
            itemEntry(stack.getInternal(), amount).entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
            json.addProperty("chance", 1F);
        } else if (input && ingredient instanceof TagIngredient tag) {
            JsonObject json = append("item", true);
            json.addProperty("item", "tag:" + tag.key().f_203868_());
            json.addProperty("amount", amount(amount));
            json.addProperty("chance", 1F);
        } else if (input && ingredient instanceof IIngredientList list) {
            JsonArray items = new JsonArray();
            for (IIngredient child : list.getIngredients()) {
                if (child instanceof IItemStack stack) items.add(itemEntry(stack.getInternal(), amount));
                else if (child instanceof TagIngredient tag) { JsonObject t = new JsonObject(); t.addProperty("item", "tag:" + tag.key().f_203868_()); t.addProperty("amount", amount(amount)); items.add(t); }
                else throw new IllegalArgumentException("Alternative must be a plain item or item tag");
            }
            JsonObject json = append("ingredient_array_input", true);
            json.add("items", items);
            json.addProperty("chance", 1F);
        } else if (!input && ingredient instanceof TagIngredient tag) {
            JsonObject entry = new JsonObject();
            entry.addProperty("item", "tag:" + tag.key().f_203868_());
            entry.addProperty("amount", amount(amount));
            JsonArray items = new JsonArray();
            items.add(entry);
            JsonObject json = append("ingredient_array_input", false);
            json.add("items", items);
            json.addProperty("chance", 1F);
        } else if (!input && ingredient instanceof IIngredientList list) {
            JsonArray items = new JsonArray();
            for (IIngredient child : list.getIngredients()) {
                if (child instanceof IItemStack stack) items.add(itemEntry(stack.getInternal(), amount));
                else if (child instanceof TagIngredient tag) { JsonObject t = new JsonObject(); t.addProperty("item", "tag:" + tag.key().f_203868_()); t.addProperty("amount", amount(amount)); items.add(t); }
                else throw new IllegalArgumentException("Alternative must be a plain item or item tag");
            }
            // An output list with no children throws here instead of adding an empty array.
            if (items.isEmpty()) throw new IllegalArgumentException("Empty item output alternatives");
            JsonObject json = append("ingredient_array_input", false);
            json.add("items", items);
            json.addProperty("chance", 1F);
        } else {
            // Reached by any ingredient that is not a stack, a tag or a list.
            throw new IllegalArgumentException("Unsupported ingredient; use an item stack, item tag or plain alternatives");
        }
        return this;
    }
    /**
     * These overloads choose the amount by static type: a stack's own count, 1 for a bare
     * ingredient, or the wrapped amount. The two-argument forms further down take the amount
     * explicitly.
     */
    @ZenCodeType.Method public RecipePrimer addItemInput(IItemStack item) { return addItem(item, item.getAmount(), true); }
    @ZenCodeType.Method public RecipePrimer addItemInput(IIngredient item) { return addItem(item, 1, true); }
    @ZenCodeType.Method public RecipePrimer addItemInput(IIngredientWithAmount item) { return addItem(item.getIngredient(), item.getAmount(), true); }
    @ZenCodeType.Method public RecipePrimer addItemOutput(IItemStack output) { return addItem(output, output.getAmount(), false); }
    @ZenCodeType.Method public RecipePrimer addItemOutput(IIngredient output) { return addItem(output, 1, false); }
    @ZenCodeType.Method public RecipePrimer addItemOutput(IIngredientWithAmount output) { return addItem(output.getIngredient(), output.getAmount(), false); }
    @ZenCodeType.Method public RecipePrimer addItemInput(IIngredient item, int amount) { return addItem(item, amount, true); }
    @ZenCodeType.Method public RecipePrimer addItemOutput(IIngredient output, int amount) { return addItem(output, amount, false); }

    /**
     * Appends the builder's snapshot as one alternatives requirement, then registers the builder's
     * checkers and modifiers under that requirement's index.
     */
    private RecipePrimer array(IngredientArrayPrimer builder, boolean input) {
        if (builder == null) throw new IllegalArgumentException("Ingredient array cannot be null");
        JsonObject json = append("ingredient_array_input", input);
        json.add("items", builder.snapshot());
        json.addProperty("chance", 1F);
        // Read right after append, so it is the new requirement's position; for the fourth
        // requirement it is 3.
        int index = requirements.size() - 1;
        // Each checker and modifier wraps the raw stack as an IItemStack before handing it to the
        // script callback.
        builder.checkers().forEach((chance, checker) -> callbacks.setArrayChecker(index, chance, (controller, stack) -> checker.isMatch(controller, IItemStack.of(stack))));
        builder.modifiers().forEach((chance, modifiers) -> modifiers.forEach(modifier -> callbacks.addArrayModifier(index, chance, (controller, stack) -> {
            IItemStack result = modifier.apply(controller, IItemStack.of(stack));
            // A null from the script modifier becomes ItemStack.f_41583_; otherwise the immutable
            // internal stack is returned.
            return result == null ? ItemStack.f_41583_ : result.getImmutableInternal();
        })));
        return this;
    }
    @ZenCodeType.Method public RecipePrimer addIngredientArrayInput(IngredientArrayPrimer items) { return array(items, true); }
    @ZenCodeType.Method public RecipePrimer addRandomItemOutput(IngredientArrayPrimer items) { return array(items, false); }

    /**
     * Catalysts are always inputs and keep their match in a one-entry items array. The stack's own
     * count passes through amount, so it must be at least 1.
     */
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IItemStack item, String[] text, RecipeModifier[] modifiers) {
        if (item == null || item.getInternal().m_41619_()) throw new IllegalArgumentException("Empty catalyst item");
        JsonObject json = append("catalyst", true); JsonArray items = new JsonArray(); items.add(itemEntry(item.getInternal(), item.getAmount())); json.add("items", items); json.addProperty("chance", 1F); catalystExtras(json, text, modifiers); return this;
    }
    /**
     * Stacks reuse the overload above. A tag catalyst always gets amount 1 here, and any other
     * ingredient throws.
     */
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IIngredient item, String[] text, RecipeModifier[] modifiers) {
        if (item instanceof IItemStack stack) return addCatalystInput(stack, text, modifiers);
        if (item instanceof TagIngredient tag) { JsonObject json = append("catalyst", true); JsonArray items = new JsonArray(); JsonObject t = new JsonObject(); t.addProperty("item", "tag:" + tag.key().f_203868_()); t.addProperty("amount", 1); items.add(t); json.add("items", items); json.addProperty("chance", 1F); catalystExtras(json, text, modifiers); return this; }
        throw new IllegalArgumentException("Catalyst must be an item stack or item tag");
    }
    /**
     * The builder's snapshot becomes the items array as a whole.
     */
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IngredientArrayPrimer items, String[] text, RecipeModifier[] modifiers) {
        if (items == null) throw new IllegalArgumentException("Catalyst ingredient array cannot be null");
        JsonObject json = append("catalyst", true); json.add("items", items.snapshot()); json.addProperty("chance", 1F); catalystExtras(json, text, modifiers); return this;
    }
    /**
     * These short forms pass empty arrays, so catalystExtras writes neither tooltips nor
     * modifiers.
     */
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IItemStack item) { return addCatalystInput(item, new String[0], new RecipeModifier[0]); }
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IIngredient item) { return addCatalystInput(item, new String[0], new RecipeModifier[0]); }
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IIngredientWithAmount item) { return addCatalystInput(item, new String[0], new RecipeModifier[0]); }
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IngredientArrayPrimer items) { return addCatalystInput(items, new String[0], new RecipeModifier[0]); }
    /**
     * The amount is range-checked before the type is tested, so a bad amount throws even for an
     * unsupported ingredient. The stack and tag branches then carry the wrapped amount.
     */
    @ZenCodeType.Method public RecipePrimer addCatalystInput(IIngredientWithAmount item, String[] text, RecipeModifier[] modifiers) {
        if (item == null || item.getIngredient() == null) throw new IllegalArgumentException("Empty catalyst ingredient");
        IIngredient ingredient = item.getIngredient(); int amount = amount(item.getAmount());
        if (ingredient instanceof IItemStack stack) { JsonObject json = append("catalyst", true); JsonArray items = new JsonArray(); items.add(itemEntry(stack.getInternal(), amount)); json.add("items", items); json.addProperty("chance", 1F); catalystExtras(json, text, modifiers); return this; }
        if (ingredient instanceof TagIngredient tag) { JsonObject json = append("catalyst", true); JsonArray items = new JsonArray(); JsonObject t = new JsonObject(); t.addProperty("item", "tag:" + tag.key().f_203868_()); t.addProperty("amount", amount); items.add(t); json.add("items", items); json.addProperty("chance", 1F); catalystExtras(json, text, modifiers); return this; }
        throw new IllegalArgumentException("Catalyst must be an item stack or item tag");
    }
    /**
     * Each key is written only for a non-null, non-empty array. Null and empty strings and null
     * modifiers are dropped, so text holding only empty strings still writes an empty tooltips
     * array.
     */
    private static void catalystExtras(JsonObject json, String[] text, RecipeModifier[] modifiers) {
        if (text != null && text.length > 0) { JsonArray array = new JsonArray(); for (String string : text) if (string != null && !string.isEmpty()) array.add(string); json.add("tooltips", array); }
        if (modifiers != null && modifiers.length > 0) { JsonArray array = new JsonArray(); for (RecipeModifier modifier : modifiers) if (modifier != null) array.add(modifierJson(modifier)); json.add("modifiers", array); }
    }
    /**
     * Any IO target other than INPUT is written as output.
     */
    private static JsonObject modifierJson(RecipeModifier modifier) { JsonObject json = new JsonObject(); json.addProperty("target", modifier.getTarget()); json.addProperty("io", modifier.getIOTarget() == IOType.INPUT ? "input" : "output"); json.addProperty("multiplier", modifier.getModifier()); json.addProperty("operation", modifier.getOperation()); json.addProperty("affectChance", modifier.isChance()); return json; }

    /**
     * These aliases route to the specific item and fluid methods.
     */
    @ZenCodeType.Method public RecipePrimer addInput(IItemStack item) { return addItemInput(item); }
    @ZenCodeType.Method public RecipePrimer addInput(IIngredient item) { return addItemInput(item); }
    @ZenCodeType.Method public RecipePrimer addInput(IIngredientWithAmount item) { return addItemInput(item); }
    @ZenCodeType.Method public RecipePrimer addInput(IFluidStack fluid) { return addFluidInput(fluid); }
    @ZenCodeType.Method public RecipePrimer addOutput(IItemStack item) { return addItemOutput(item); }
    @ZenCodeType.Method public RecipePrimer addOutput(IIngredient item) { return addItemOutput(item); }
    @ZenCodeType.Method public RecipePrimer addOutput(IIngredientWithAmount item) { return addItemOutput(item); }
    @ZenCodeType.Method public RecipePrimer addOutput(IFluidStack fluid) { return addFluidOutput(fluid); }
    /**
     * Stacks keep their own count, a wrapped amount is unwrapped as in addItemInput, and every other
     * ingredient counts 1. For example, a stack of 4 plus a tag gives amounts 4 and 1.
     */
    @ZenCodeType.Method public RecipePrimer addItemInputs(IIngredient... items) { for (IIngredient item : items) if (item instanceof IIngredientWithAmount with) addItemInput(with); else addItem(item, item instanceof IItemStack stack ? stack.getAmount() : 1, true); return this; }
    /**
     * Mirrors addItemInputs for outputs, with the same amount rules.
     */
    @ZenCodeType.Method public RecipePrimer addItemOutputs(IIngredient... items) { for (IIngredient item : items) if (item instanceof IIngredientWithAmount with) addItemOutput(with); else addItem(item, item instanceof IItemStack stack ? stack.getAmount() : 1, false); return this; }
    @ZenCodeType.Method public RecipePrimer addInputs(IIngredient... items) { return addItemInputs(items); }
    @ZenCodeType.Method public RecipePrimer addOutputs(IIngredient... items) { return addItemOutputs(items); }

    /**
     * Empty stacks are rejected before anything is appended. Per-tick fluids get no chance field,
     * so a setChance call right after one throws.
     */
    private RecipePrimer fluid(IFluidStack fluid, boolean input, boolean tick) { if (fluid.isEmpty()) throw new IllegalArgumentException("Empty fluid ingredient"); JsonObject json = append(tick ? "fluid_pertick" : "fluid", input); json.addProperty("fluid", fluid.getRegistryName().toString()); json.addProperty("amount", amount(fluid.getAmount())); nbt(json, fluid.getInternalTag()); if (!tick) json.addProperty("chance", 1F); return this; }
    @ZenCodeType.Method public RecipePrimer addFluidInput(IFluidStack fluid) { return fluid(fluid, true, false); }
    @ZenCodeType.Method public RecipePrimer addFluidOutput(IFluidStack fluid) { return fluid(fluid, false, false); }
    @ZenCodeType.Method public RecipePrimer addFluidPerTickInput(IFluidStack fluid) { return fluid(fluid, true, true); }
    @ZenCodeType.Method public RecipePrimer addFluidPerTickOutput(IFluidStack fluid) { return fluid(fluid, false, true); }
    /**
     * The list forms add one requirement per stack, in order; a bad stack throws after the earlier
     * ones have already been added.
     */
    @ZenCodeType.Method public RecipePrimer addFluidInputs(IFluidStack... fluids) { for (IFluidStack fluid : fluids) addFluidInput(fluid); return this; }
    @ZenCodeType.Method public RecipePrimer addFluidOutputs(IFluidStack... fluids) { for (IFluidStack fluid : fluids) addFluidOutput(fluid); return this; }
    @ZenCodeType.Method public RecipePrimer addFluidPerTickInputs(IFluidStack... fluids) { for (IFluidStack fluid : fluids) addFluidPerTickInput(fluid); return this; }
    @ZenCodeType.Method public RecipePrimer addFluidPerTickOutputs(IFluidStack... fluids) { for (IFluidStack fluid : fluids) addFluidPerTickOutput(fluid); return this; }

    /**
     * Fails unless the mekanism mod is loaded. The gas name is stored as given, and, as with
     * fluids, only non-per-tick gas gets a chance field.
     */
    private RecipePrimer gas(String gas, int amount, boolean input, boolean tick) { if (!ModList.get().isLoaded("mekanism")) throw new IllegalStateException("Gas recipes require Mekanism"); JsonObject json = append(tick ? "gas_pertick" : "gas", input); json.addProperty("gas", gas); json.addProperty("amount", amount(amount)); if (!tick) json.addProperty("chance", 1F); return this; }
    @ZenCodeType.Method public RecipePrimer addGasInput(String gas, int amount) { return gas(gas, amount, true, false); }
    @ZenCodeType.Method public RecipePrimer addGasOutput(String gas, int amount) { return gas(gas, amount, false, false); }
    @ZenCodeType.Method public RecipePrimer addGasPerTickInput(String gas, int amount) { return gas(gas, amount, true, true); }
    @ZenCodeType.Method public RecipePrimer addGasPerTickOutput(String gas, int amount) { return gas(gas, amount, false, true); }
    /**
     * Each gas is added with amount 1; a null array throws before any gas is added.
     */
    @ZenCodeType.Method public RecipePrimer addGasInputs(String... gases) { if (gases == null) throw new IllegalArgumentException("Gas list cannot be null"); for (String gas : gases) addGasInput(gas, 1); return this; }
    @ZenCodeType.Method public RecipePrimer addGasOutputs(String... gases) { if (gases == null) throw new IllegalArgumentException("Gas list cannot be null"); for (String gas : gases) addGasOutput(gas, 1); return this; }
    @ZenCodeType.Method public RecipePrimer addGasPerTickInputs(String... gases) { if (gases == null) throw new IllegalArgumentException("Gas list cannot be null"); for (String gas : gases) addGasPerTickInput(gas, 1); return this; }
    @ZenCodeType.Method public RecipePrimer addGasPerTickOutputs(String... gases) { if (gases == null) throw new IllegalArgumentException("Gas list cannot be null"); for (String gas : gases) addGasPerTickOutput(gas, 1); return this; }

    /**
     * Energy is stored as an int per-tick value, so 5000000000 throws from amount. It has no
     * chance field.
     */
    private RecipePrimer energy(long amount, boolean input) { JsonObject json = append("energy", input); json.addProperty("energyPerTick", amount(amount)); return this; }
    @ZenCodeType.Method public RecipePrimer addEnergyPerTickInput(long amount) { return energy(amount, true); }
    @ZenCodeType.Method public RecipePrimer addEnergyPerTickOutput(long amount) { return energy(amount, false); }
    /**
     * The item id is the literal any:fuel, and time holds the burn ticks, which must be at least
     * 1. Its type is item, so the item-only setters accept it.
     */
    @ZenCodeType.Method public RecipePrimer addFuelItemInput(int burnTicks) { JsonObject json = append("item", true); json.addProperty("item", "any:fuel"); json.addProperty("time", amount(burnTicks)); json.addProperty("chance", 1F); return this; }
    /**
     * Stores min and max as given; the one-value overload sets both to the same value. No chance
     * field is written.
     */
    @ZenCodeType.Method public RecipePrimer addSmartInterfaceDataInput(String type, float minimum, float maximum) { JsonObject json = append("interface_number_input", true); json.addProperty("interface", type); json.addProperty("min", minimum); json.addProperty("max", maximum); return this; }
    @ZenCodeType.Method public RecipePrimer addSmartInterfaceDataInput(String type, float value) { return addSmartInterfaceDataInput(type, value, value); }

    /**
     * Only requirements created with a chance accept one: items, arrays, catalysts, non-per-tick
     * fluids and gases, and fuel. NaN, infinity and values outside 0 to 1 throw, so 0.25 is kept
     * and 1.5 throws.
     */
    @ZenCodeType.Method public RecipePrimer setChance(float chance) { if (!last().has("chance")) throw new IllegalArgumentException("Last requirement does not support chance"); if (!Float.isFinite(chance) || chance < 0 || chance > 1) throw new IllegalArgumentException("Chance must be 0..1"); last.addProperty("chance", chance); return this; }
    /**
     * These setters each write one key onto the newest requirement and throw only when no
     * requirement exists.
     */
    @ZenCodeType.Method public RecipePrimer setTag(String tag) { last().addProperty("selector-tag", tag); return this; }
    @ZenCodeType.Method public RecipePrimer setParallelizeUnaffected(boolean value) { last().addProperty("parallelizeUnaffected", value); return this; }
    /**
     * Zero is allowed; negative times throw.
     */
    @ZenCodeType.Method public RecipePrimer setTriggerTime(int time) { if (time < 0) throw new IllegalArgumentException("Trigger time must not be negative"); last().addProperty("triggerTime", time); return this; }
    @ZenCodeType.Method public RecipePrimer setTriggerRepeatable(boolean value) { last().addProperty("triggerRepeatable", value); return this; }
    @ZenCodeType.Method public RecipePrimer setIgnoreOutputCheck(boolean ignore) { last().addProperty("ignoreOutputCheck", ignore); return this; }
    /**
     * The callback index is requirements.size() - 1, the position of last. A non-item requirement
     * only logs a warning and leaves the recipe unchanged, while a missing requirement or a null
     * checker throws.
     */
    @ZenCodeType.Method public RecipePrimer setNBTChecker(AdvancedItemCheckerCT checker) { lastRequirement(); if (checker == null) throw new IllegalArgumentException("Item checker cannot be null"); if (!isPlainItemRequirement()) { Modularmachinery.LOG.warn("[ModularMachinery] setNBTChecker(AdvancedItemNBTChecker checker) only can be applied to `Item`!"); return this; } callbacks.setChecker(requirements.size() - 1, (controller, stack) -> checker.isMatch(controller, IItemStack.of(stack))); return this; }
    /**
     * Uses the same checks and index as setNBTChecker; a null result from the script modifier
     * becomes ItemStack.f_41583_.
     */
    @ZenCodeType.Method public RecipePrimer addItemModifier(AdvancedItemModifierCT modifier) { lastRequirement(); if (modifier == null) throw new IllegalArgumentException("Item modifier cannot be null"); if (!isPlainItemRequirement()) { Modularmachinery.LOG.warn("[ModularMachinery] addItemModifier(AdvancedItemModifier checker) only can be applied to `Item`!"); return this; } callbacks.addModifier(requirements.size() - 1, (controller, stack) -> { IItemStack result = modifier.apply(controller, IItemStack.of(stack)); return result == null ? ItemStack.f_41583_ : result.getImmutableInternal(); }); return this; }
    /**
     * Appends to any existing tooltips array, so two calls with one line each give two lines. Null
     * and empty lines are skipped, but the key is written even when no line remains.
     */
    @ZenCodeType.Method public RecipePrimer addRecipeTooltip(String... lines) { JsonArray tooltips = recipe.has("tooltips") && recipe.get("tooltips").isJsonArray() ? recipe.getAsJsonArray("tooltips") : new JsonArray(); for (String line : lines) if (line != null && !line.isEmpty()) tooltips.add(line); recipe.add("tooltips", tooltips); return this; }
    @ZenCodeType.Method public RecipePrimer setParallelized(boolean parallelized) { recipe.addProperty("parallelized", parallelized); return this; }
    @ZenCodeType.Method public RecipePrimer setLoadJEI(boolean loadJEI) { recipe.addProperty("loadJEI", loadJEI); return this; }
    /**
     * computeIfAbsent creates the list the first time an event class is used; later consumers for
     * that class are appended after it.
     */
    private <T> RecipePrimer handler(Class<T> type, Consumer<T> consumer) { if (consumer == null) throw new IllegalArgumentException("Recipe event callback cannot be null"); eventHandlers.computeIfAbsent(type, ignored -> new ArrayList<>()).add(consumer); return this; }
    /**
     * The pre and post forms wrap the script consumer in a phase test, START for pre and END for
     * post, while addCheckHandler receives every phase.
     */
    @ZenCodeType.Method public RecipePrimer addPreCheckHandler(Consumer<RecipeCheckEvent> consumer) { return handler(RecipeCheckEvent.class, event -> { if (event.phase == Phase.START) consumer.accept(event); }); }
    @ZenCodeType.Method public RecipePrimer addPostCheckHandler(Consumer<RecipeCheckEvent> consumer) { return handler(RecipeCheckEvent.class, event -> { if (event.phase == Phase.END) consumer.accept(event); }); }
    @ZenCodeType.Method public RecipePrimer addCheckHandler(Consumer<RecipeCheckEvent> consumer) { return handler(RecipeCheckEvent.class, consumer); }
    @ZenCodeType.Method public RecipePrimer addStartHandler(Consumer<RecipeStartEvent> consumer) { return handler(RecipeStartEvent.class, consumer); }
    @ZenCodeType.Method public RecipePrimer addPreTickHandler(Consumer<RecipeTickEvent> consumer) { return handler(RecipeTickEvent.class, event -> { if (event.phase == Phase.START) consumer.accept(event); }); }
    @ZenCodeType.Method public RecipePrimer addPostTickHandler(Consumer<RecipeTickEvent> consumer) { return handler(RecipeTickEvent.class, event -> { if (event.phase == Phase.END) consumer.accept(event); }); }
    @ZenCodeType.Method public RecipePrimer addFailureHandler(Consumer<RecipeFailureEvent> consumer) { return handler(RecipeFailureEvent.class, consumer); }
    @ZenCodeType.Method public RecipePrimer addFinishHandler(Consumer<RecipeFinishEvent> consumer) { return handler(RecipeFinishEvent.class, consumer); }
    /**
     * Factory events are stored under their own classes, separate from the plain recipe events.
     */
    @ZenCodeType.Method public RecipePrimer addFactoryStartHandler(Consumer<FactoryRecipeStartEvent> consumer) { return handler(FactoryRecipeStartEvent.class, consumer); }
    @ZenCodeType.Method public RecipePrimer addFactoryPreTickHandler(Consumer<FactoryRecipeTickEvent> consumer) { return handler(FactoryRecipeTickEvent.class, event -> { if (event.phase == Phase.START) consumer.accept(event); }); }
    @ZenCodeType.Method public RecipePrimer addFactoryPostTickHandler(Consumer<FactoryRecipeTickEvent> consumer) { return handler(FactoryRecipeTickEvent.class, event -> { if (event.phase == Phase.END) consumer.accept(event); }); }
    @ZenCodeType.Method public RecipePrimer addFactoryFailureHandler(Consumer<FactoryRecipeFailureEvent> consumer) { return handler(FactoryRecipeFailureEvent.class, consumer); }
    @ZenCodeType.Method public RecipePrimer addFactoryFinishHandler(Consumer<FactoryRecipeFinishEvent> consumer) { return handler(FactoryRecipeFinishEvent.class, consumer); }
    /**
     * Accepts only an item-type input with a cost of zero or more. An output, any other type or a
     * negative cost throws the same message.
     */
    @ZenCodeType.Method public RecipePrimer consumeDurability(int cost) { if (!last().get("type").getAsString().equals("modularmachinery:item") || !last.get("io-type").getAsString().equals("input") || cost < 0) throw new IllegalArgumentException("Durability applies only to item inputs"); last.addProperty("consumeDurability", cost); return this; }
    /**
     * The compound is tested before last(), so a non-compound value fails with the preview message
     * even when no requirement exists yet.
     */
    @ZenCodeType.Method public RecipePrimer setPreViewNBT(IData nbt) { if (nbt.getInternal() instanceof CompoundTag tag) { last().addProperty("nbt-display", tag.toString()); return this; } throw new IllegalArgumentException("Preview NBT must be a compound"); }
    /**
     * -1 matches the constructor's default; any value below it throws.
     */
    @ZenCodeType.Method public RecipePrimer setMaxThreads(int threads) { if (threads < -1) throw new IllegalArgumentException("maxThreads must be -1 or nonnegative"); recipe.addProperty("maxThreads", threads); return this; }
    @ZenCodeType.Method public RecipePrimer setThreadName(String name) { recipe.addProperty("threadName", name); return this; }

    /**
     * Decodes the live JSON through RecipeSnapshotCodec and rejects any item or fluid requirement
     * that is not resolvable, reporting its raw id. It then returns a deep copy, so later edits to
     * this primer's JSON do not reach the copy.
     */
    public JsonObject snapshot() {
        MachineRecipe decoded = RecipeSnapshotCodec.decode(recipe);
        for (Requirement requirement : decoded.requirements()) { if (requirement instanceof RequirementItem item && !item.isResolvable()) throw new IllegalArgumentException("Unknown item: " + item.getRawId()); if (requirement instanceof RequirementFluid fluid && !fluid.isResolvable()) throw new IllegalArgumentException("Unknown fluid: " + fluid.getRawId()); }
        return recipe.deepCopy();
    }

    @ZenCodeType.Method
    public void build() {
        // Validation runs here, when the script calls build, so an unknown item fails at this
        // point. The copy is taken now, so requirements added after build do not reach the
        // registered JSON.
        final JsonObject frozen = snapshot();
        CraftTweakerAPI.apply(new IRuntimeAction() {
            // Applies only for the reload-listener script source.
            public boolean shouldApplyOn(IScriptLoadSource source, Logger logger) { return source.id().equals(CraftTweakerConstants.RELOAD_LISTENER_SOURCE_ID); }
            // Registers the copied JSON, then the callbacks and handlers, both under the recipe
            // name. Because callback keys are requirement positions, the JSON and the callbacks
            // must agree on order. Finally, script recipes are reinstalled into the server's
            // machine definitions.
            public void apply() { ScriptRecipeRegistry.register(frozen); ScriptRecipeRegistry.registerCallbacks(frozen.get("name").getAsString(), callbacks); ScriptRecipeRegistry.registerHandlers(frozen.get("name").getAsString(), eventHandlers); MachineReloadListener.Definitions definitions = MachineReloadListener.serverDefinitions(); definitions.recipes().installScriptRecipes(definitions.machines()); }
            public String describe() { return "Register Modular Machinery recipe " + frozen.get("name").getAsString(); }
            public String systemName() { return "ModularMachinery"; }
        });
    }

    /**
     * Same guard as last() with a different message. last is set only during an append, so the
     * empty check agrees with the null check.
     */
    private JsonObject lastRequirement() { if (requirements.isEmpty() || last == null) throw new IllegalStateException("Add a requirement first"); return last; }
    /**
     * Only the type is compared, so tag item inputs and the any:fuel input also count as plain
     * items.
     */
    private boolean isPlainItemRequirement() { return "modularmachinery:item".equals(last().get("type").getAsString()); }
}
