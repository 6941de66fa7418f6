/*
 * Converts a MachineRecipe to and from a JSON snapshot. encode writes the recipe-level fields,
 * then one object per requirement. Each object starts as a deep copy of that requirement's source
 * JSON when the sources map has one, and the fields known for the requirement's type are then
 * overwritten. decode reverses the process: it makes sure the built-in types are registered, then
 * builds common types directly and all others through the type registry. The shared keys
 * (selector-tag, parallelizeUnaffected, triggerTime, triggerRepeatable, ignoreOutputCheck) are
 * written after the type-specific fields and read back after the requirement is built.
 */
package garsavel.modularmachinery.common.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.command.RecipeCommandContainer;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFuel;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementInterfaceNumInput;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.IngredientArrayRequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementTypeRegistry;
import garsavel.modularmachinery.common.crafting.requirement.type.Requirements;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.SelectorTags;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class RecipeSnapshotCodec {
    private RecipeSnapshotCodec() {
    }

    /**
     * sources maps each requirement to the JSON it came from, and lookup uses the requirement's
     * own equals and hashCode. The optional fields (displayName, tooltips, commands, adapter) are
     * written only when present, and decode mirrors this with has checks and defaults.
     */
    public static JsonObject encode(MachineRecipe recipe, Map<Requirement, JsonObject> sources) {
        JsonObject json = new JsonObject();
        json.addProperty("machine", recipe.machine());
        json.addProperty("name", recipe.registryName());
        if (!recipe.displayName().isEmpty()) json.addProperty("displayName", recipe.displayName());
        json.addProperty("duration", recipe.recipeTime());
        json.addProperty("cancel", recipe.cancelOnPerTickFailure());
        json.addProperty("maxThreads", recipe.maxThreads());
        json.addProperty("threadName", recipe.threadName());
        json.addProperty("priority", recipe.priority());
        json.addProperty("parallelized", recipe.parallelized());
        json.addProperty("loadJEI", recipe.loadJEI());
        if (!recipe.tooltips().isEmpty()) {
            JsonArray tooltips = new JsonArray();
            recipe.tooltips().forEach(tooltips::add);
            json.add("tooltips", tooltips);
        }
        if (!recipe.commands().isEmpty()) json.add("commands", recipe.commands().toJson());
        if (recipe.adapter() != null) json.addProperty("adapter", recipe.adapter().toString());
        JsonArray requirements = new JsonArray();
        for (Requirement requirement : recipe.requirements()) {
            JsonObject source = sources.get(requirement);
            // Deep copying keeps the edits below off the caller's source object. Without a source,
            // the entry starts empty and relies on a type branch to fill it.
            JsonObject entry = source == null ? new JsonObject() : source.deepCopy();
            entry.addProperty("type", requirement.typeId());
            // Any direction other than INPUT is written as output.
            entry.addProperty("io-type", requirement.getIOType() == IOType.INPUT ? "input" : "output");
            // Fuel rebuilds the entry from scratch, dropping the copied source along with the type
            // and io-type just set. It writes the any:fuel item, which decode checks in order to
            // route the entry to RequirementFuel.parse.
            if (requirement instanceof RequirementFuel fuel) {
                entry = new JsonObject();
                entry.addProperty("type", fuel.typeId());
                entry.addProperty("io-type", "input");
                entry.addProperty("item", "any:fuel");
                entry.addProperty("time", fuel.getTime());
                entry.addProperty("chance", fuel.getChance());
                entry.addProperty("parallelizeUnaffected", fuel.isParallelizeUnaffected());
                fuel.getNbt().write(entry);
            } else if (requirement instanceof RequirementItem item) {
                entry.addProperty("item", item.getRawId());
                entry.addProperty("amount", item.getAmount());
                entry.addProperty("chance", item.getChance());
                item.getNbt().write(entry);
                entry.addProperty("consumeDurability", item.getConsumeDurability());
            } else if (requirement instanceof RequirementCatalyst catalyst) {
                // Single-item keys inherited from the source are removed because the items array
                // describes the catalyst. Each candidate's weight is written under chance,
                // alongside its amount and its min and max amounts.
                entry.remove("amount");
                entry.remove("nbt");
                entry.remove("nbt-display");
                JsonArray items = new JsonArray();
                for (var alternative : catalyst.getCandidates()) {
                    RequirementItem item = alternative.item();
                    JsonObject candidate = new JsonObject();
                    candidate.addProperty("item", item.getRawId());
                    candidate.addProperty("amount", item.getAmount());
                    candidate.addProperty("minAmount", alternative.minAmount());
                    candidate.addProperty("maxAmount", alternative.maxAmount());
                    candidate.addProperty("chance", alternative.weight());
                    item.getNbt().write(candidate);
                    items.add(candidate);
                }
                entry.add("items", items);
                entry.addProperty("chance", catalyst.getChance());
                // Catalysts are written as unaffected by parallelism whatever the source said,
                // unless the Parallelizable step below overwrites the flag.
                entry.addProperty("parallelizeUnaffected", true);
                if (!catalyst.getTooltips().isEmpty()) {
                    JsonArray tips = new JsonArray();
                    catalyst.getTooltips().forEach(tips::add);
                    entry.add("tooltips", tips);
                }
                if (!catalyst.getModifiers().isEmpty()) {
                    JsonArray mods = new JsonArray();
                    catalyst.getModifiers().forEach(mod -> mods.add(modifierJson(mod)));
                    entry.add("modifiers", mods);
                }
            } else if (requirement instanceof RequirementIngredientArray array) {
                // Same single-item cleanup and candidate layout as the catalyst branch, but
                // parallelizeUnaffected comes from the array itself.
                entry.remove("amount");
                entry.remove("nbt");
                entry.remove("nbt-display");
                JsonArray items = new JsonArray();
                for (var alternative : array.getCandidates()) {
                    RequirementItem item = alternative.item();
                    JsonObject candidate = new JsonObject();
                    candidate.addProperty("item", item.getRawId());
                    candidate.addProperty("amount", item.getAmount());
                    candidate.addProperty("minAmount", alternative.minAmount());
                    candidate.addProperty("maxAmount", alternative.maxAmount());
                    candidate.addProperty("chance", alternative.weight());
                    item.getNbt().write(candidate);
                    items.add(candidate);
                }
                entry.add("items", items);
                entry.addProperty("chance", array.getChance());
                entry.addProperty("parallelizeUnaffected", array.isParallelizeUnaffected());
            } else if (requirement instanceof RequirementFluid fluid) {
                entry.addProperty("fluid", fluid.getRawId());
                entry.addProperty("amount", fluid.getAmount());
                entry.addProperty("chance", fluid.getChance());
                fluid.getNbt().write(entry);
            } else if (requirement instanceof RequirementFluidPerTick rate) {
                entry.addProperty("fluid", rate.fluid().getRawId());
                entry.addProperty("amount", rate.fluid().getAmount());
                // Per-tick fluids carry no chance, so any chance copied from the source is
                // dropped.
                entry.remove("chance");
                rate.fluid().getNbt().write(entry);
            } else if (requirement instanceof RequirementEnergy energy) {
                entry.addProperty("energyPerTick", energy.getEnergyPerTick());
            } else if (requirement instanceof RequirementInterfaceNumInput number) {
                entry.addProperty("interface", number.getInterfaceType());
                entry.addProperty("min", number.getMinValue());
                entry.addProperty("max", number.getMaxValue());
            } else if ("modularmachinery:gas_pertick".equals(requirement.typeId())) {
                try {
                    Class<? extends Requirement> cls = requirement.getClass();
                    entry.addProperty("gas", (String) cls.getMethod("getRawId").invoke(requirement));
                    entry.addProperty("amount", ((Number) cls.getMethod("getAmount").invoke(requirement)).intValue());
                    entry.remove("chance");
                    entry.addProperty("parallelizeUnaffected", (Boolean) cls.getMethod("isParallelizeUnaffected").invoke(requirement));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalArgumentException("Cannot encode gas_pertick snapshot", ex);
                }
            } else if (requirement instanceof BatchIORequirement batch) {
                // Any other batch requirement writes its own fields into the entry.
                batch.writeJson(entry);
            } else if (source == null) {
                throw new IllegalArgumentException("No network representation for " + requirement.typeId());
            }
            // The tag is rewritten from the live requirement, and a stale tag copied from the
            // source is removed when the requirement has none.
            if (requirement.getSelectorTag() != null) entry.addProperty("selector-tag", requirement.getSelectorTag());
            else entry.remove("selector-tag");
            // Parallelizable requirements overwrite any parallelizeUnaffected written above with
            // their current flag.
            if (requirement instanceof Requirement.Parallelizable parallel) {
                entry.addProperty("parallelizeUnaffected", parallel.isParallelizeUnaffected());
            }
            // These keys are written only when set. When a key is absent, decode leaves the newly
            // built requirement as it was constructed.
            if (requirement.getTriggerTime() > 0) entry.addProperty("triggerTime", requirement.getTriggerTime());
            if (requirement.isTriggerRepeatable()) entry.addProperty("triggerRepeatable", true);
            if (requirement.isIgnoreOutputCheck()) entry.addProperty("ignoreOutputCheck", true);
            requirements.add(entry);
        }
        json.add("requirements", requirements);
        return json;
    }

    public static MachineRecipe decode(JsonObject json) {
        // Built-ins are registered first so that the registry lookups below can find them.
        Requirements.registerBuiltIns();
        ArrayList<Requirement> requirements = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("requirements")) {
            JsonObject entry = element.getAsJsonObject();
            String type = entry.get("type").getAsString();
            IOType io = IOType.getByString(entry.get("io-type").getAsString());
            // An unrecognised direction fails the whole decode instead of skipping the entry.
            if (io == null) throw new IllegalArgumentException("Invalid requirement direction");
            Requirement requirement;
            // Fuel shares the item type id and is recognised by the any:fuel item, ignoring case.
            // It has to be tested before the plain item branch.
            if (type.equals("modularmachinery:item") && entry.get("item").getAsString().equalsIgnoreCase("any:fuel")) {
                requirement = RequirementFuel.parse(io, entry, true);
            } else if (type.equals("modularmachinery:item")) {
                RequirementItem item = new RequirementItem(io, entry.get("item").getAsString(),
                        entry.get("amount").getAsInt(), entry.get("chance").getAsFloat());
                // RecipeNbt.read is the counterpart of the getNbt().write calls used by encode.
                item.withNbt(RecipeNbt.read(entry));
                if (entry.has("consumeDurability")) item.withConsumeDurability(entry.get("consumeDurability").getAsInt());
                requirement = item;
            } else if (type.equals("modularmachinery:ingredient_array_input")) {
                RequirementIngredientArray array = IngredientArrayRequirementType.decode(io, entry, true);
                if (entry.has("parallelizeUnaffected")) array.setParallelizeUnaffected(entry.get("parallelizeUnaffected").getAsBoolean());
                requirement = array;
            } else if (type.equals("modularmachinery:catalyst")) {
                // Catalysts are built by their registered type from the whole entry, and an
                // unregistered id fails.
                RequirementType registered = RequirementTypeRegistry.get(new ResourceLocation(type));
                if (registered == null) throw new IllegalArgumentException("Unknown server requirement: " + type);
                requirement = registered.createRequirement(io, entry);
            } else if (type.equals("modularmachinery:fluid")) {
                requirement = new RequirementFluid(io, entry.get("fluid").getAsString(), entry.get("amount").getAsInt(), entry.get("chance").getAsFloat())
                        .withNbt(RecipeNbt.read(entry));
            } else if (type.equals("modularmachinery:energy")) {
                requirement = new RequirementEnergy(io, entry.get("energyPerTick").getAsInt());
            } else {
                RequirementType registered = RequirementTypeRegistry.get(new ResourceLocation(type));
                if (registered == null) throw new IllegalArgumentException("Unknown server requirement: " + type);
                requirement = registered.createRequirement(io, entry);
            }
            // createRequirement may return null, which is rejected along with the type id.
            if (requirement == null) throw new IllegalArgumentException("Invalid server requirement: " + type);
            // This restores the flag that encode writes for Parallelizable requirements,
            // overriding whatever the type's constructor chose.
            if (requirement instanceof Requirement.Parallelizable parallel && entry.has("parallelizeUnaffected")) {
                parallel.setParallelizeUnaffected(entry.get("parallelizeUnaffected").getAsBoolean());
            }
            // The tag is always set from the entry, whatever SelectorTags.read yields when the key
            // is absent.
            requirement.setSelectorTag(SelectorTags.read(entry));
            // A negative trigger time is clamped to 0, so -5 becomes 0.
            if (entry.has("triggerTime")) requirement.setTriggerTime(Math.max(0, entry.get("triggerTime").getAsInt()));
            if (entry.has("triggerRepeatable")) requirement.setTriggerRepeatable(entry.get("triggerRepeatable").getAsBoolean());
            if (entry.has("ignoreOutputCheck")) requirement.setIgnoreOutputCheck(entry.get("ignoreOutputCheck").getAsBoolean());
            requirements.add(requirement);
        }
        List<String> tooltips = new ArrayList<>();
        // Tooltips are optional. A non-array value is ignored, and only string elements are kept.
        if (json.has("tooltips") && json.get("tooltips").isJsonArray()) {
            for (JsonElement tip : json.getAsJsonArray("tooltips")) {
                if (tip.isJsonPrimitive() && tip.getAsJsonPrimitive().isString()) tooltips.add(tip.getAsString());
            }
        }
        // An absent priority becomes 0 and absent commands become the empty container. Absent
        // parallelized or loadJEI become true, an absent adapter becomes null and an absent
        // displayName becomes empty. The machine, name, duration, cancel, maxThreads and
        // threadName keys are required.
        return new MachineRecipe(json.get("machine").getAsString(), json.get("name").getAsString(),
                json.get("duration").getAsInt(), requirements,
                json.has("adapter") ? new ResourceLocation(json.get("adapter").getAsString()) : null,
                json.get("cancel").getAsBoolean(), json.get("maxThreads").getAsInt(), json.get("threadName").getAsString(),
                json.has("priority") ? json.get("priority").getAsInt() : 0,
                json.has("commands") ? RecipeCommandContainer.parse(json.getAsJsonObject("commands")) : RecipeCommandContainer.empty(),
                tooltips,
                !json.has("parallelized") || json.get("parallelized").getAsBoolean(),
                !json.has("loadJEI") || json.get("loadJEI").getAsBoolean(),
                json.has("displayName") ? json.get("displayName").getAsString() : "");
    }

    /**
     * Flattens a recipe modifier into target, direction, multiplier, operation and chance flag.
     * Any direction other than INPUT is written as output.
     */
    private static JsonObject modifierJson(RecipeModifier modifier) {
        JsonObject json = new JsonObject();
        json.addProperty("target", modifier.getTarget());
        json.addProperty("io", modifier.getIOTarget() == IOType.INPUT ? "input" : "output");
        json.addProperty("multiplier", modifier.getModifier());
        json.addProperty("operation", modifier.getOperation());
        json.addProperty("affectChance", modifier.isChance());
        return json;
    }
}
