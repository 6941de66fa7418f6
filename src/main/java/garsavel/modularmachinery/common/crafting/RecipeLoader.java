/*
 * Builds the in-memory table of machine recipes from JSON recipe files, staged CraftTweaker script
 * snapshots and adapter templates, and keeps each recipe's source path, editability and source
 * JSON beside it. load clears all state, then discovers and parses files into definitions,
 * registers explicit recipes, installs script recipes, expands adapter templates, sorts each
 * machine's list and logs a report. Every registration goes through accept, where the first
 * claimant of a registry name wins and later ones become recorded collisions, so the order of
 * these steps decides which source survives. snapshot and fromSnapshot encode the accepted table
 * as a JSON array and rebuild a loader from one.
 */
package garsavel.modularmachinery.common.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.adapter.AdapterMinecraftFurnace;
import garsavel.modularmachinery.common.crafting.adapter.RecipeAdapterRegistry;
import garsavel.modularmachinery.common.crafting.adapter.RecipeAdapters;
import garsavel.modularmachinery.common.crafting.command.RecipeCommandContainer;
import garsavel.modularmachinery.common.crafting.requirement.ItemMetadataShim;
import garsavel.modularmachinery.common.crafting.requirement.ItemTagShim;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementParseException;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementTypeRegistry;
import garsavel.modularmachinery.common.crafting.requirement.type.Requirements;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.RequirementBatchEditor;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.SelectorTags;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Loads the .json machine recipes from the recipe directory, expands adapter templates
 * and installs CraftTweaker recipes, all into one registry of {@link MachineRecipe}s
 * grouped by machine.
 */
public final class RecipeLoader {

    /**
     * Built-in requirement type ids, consulted only by parseRequirementBody's switch after the
     * requirement type registry has no entry for the id.
     */
    private static final String TYPE_ENERGY = "modularmachinery:energy";
    private static final String TYPE_ITEM = "modularmachinery:item";
    private static final String TYPE_FLUID = "modularmachinery:fluid";

    /**
     * Registry name to recipe, in registration order; snapshot walks this order, and accept uses
     * it to detect names already taken.
     */
    private final Map<String, MachineRecipe> byName = new LinkedHashMap<>();
    /** machine name -> recipes. */
    private final Map<String, List<MachineRecipe>> byMachine = new LinkedHashMap<>();
    /**
     * Problem messages, each prefixed with a file path or source tag; getProblems hands out this
     * live list, so a caller holding it sees it cleared and refilled by the next load.
     */
    private final List<String> problems = new ArrayList<>();
    /** Requirement "type"s that are not known — recipes naming one are skipped. */
    private final List<String> unknownRequirementTypes = new ArrayList<>();
    /**
     * Counts every candidate .json file opened in step one, including files that then fail to
     * parse, so it can exceed the number of recipes loaded.
     */
    private int filesRead;

    /** A registry name two sources claim — the later one is DISCARDED. */
    private record Collision(String registryName, String discardedFile, String survivingFile) {}
    /**
     * Filled by accept in arrival order; getCollisions renders it and report logs the rendered
     * lines.
     */
    private final List<Collision> collisions = new ArrayList<>();
    /** registry name -> source path. */
    private final Map<String, String> sourceByRecipeName = new LinkedHashMap<>();
    /** registry name -> whether the source may be written back. */
    private final Map<String, Boolean> sourceEditableByRecipeName = new LinkedHashMap<>();

    /**
     * Adapter id to probe result, merged from RecipeAdapters after each template expansion; a
     * later expansion with the same id replaces the earlier value.
     */
    private final Map<ResourceLocation, AdapterMinecraftFurnace.Probe> adapterProbes = new LinkedHashMap<>();
    /** Reasons adapter templates generated NO recipes. */
    private final List<String> notExpandedAdapters = new ArrayList<>();

    /**
     * Returns an unmodifiable copy, so callers cannot alter the loader's own list.
     */
    public List<String> getNotExpandedAdapters() { return List.copyOf(notExpandedAdapters); }

    /**
     * Unmodifiable copy of the probes gathered by the last load.
     */
    public Map<ResourceLocation, AdapterMinecraftFurnace.Probe> getAdapterProbes() {
        return Map.copyOf(adapterProbes);
    }

    /** The whole loaded recipe set. */
    public Map<String, List<MachineRecipe>> getByMachine() { return byMachine; }

    /** Requirement -> the JSON object it was parsed from. */
    private final Map<Requirement, JsonObject> requirementSources = new IdentityHashMap<>();
    /** Source path -> the whole root JSON document. */
    private final Map<String, JsonObject> recipeSourceDocuments = new LinkedHashMap<>();

    /** Copy of the root JSON document of an editable recipe, or null. */
    @Nullable
    public JsonObject getRecipeSource(String recipeId) {
        // Only sources marked editable are looked up; documents are keyed by file path, so every
        // '_sub_' recipe from one multi-machine file returns the same root document, and recipes
        // accepted under 'server' find no document and yield null.
        JsonObject source = isSourceEditable(recipeId) ? recipeSourceDocuments.get(getSourcePath(recipeId)) : null;
        // A deep copy is returned so a caller editing it cannot change the stored document.
        return source == null ? null : source.deepCopy();
    }

    /** Copy of the JSON object {@code requirement} was parsed from, or null. */
    @Nullable
    public JsonObject getRequirementSource(Requirement requirement) {
        // Lookup is by identity, so only the exact Requirement instance created while parsing
        // finds its source; requirements decoded from a snapshot were never stored and return
        // null.
        JsonObject source = requirementSources.get(requirement);
        return source == null ? null : source.deepCopy();
    }

    /** The loaded recipe table as one JSON array, one encoded recipe per entry. */
    public JsonArray snapshot() {
        JsonArray result = new JsonArray();
        // Iterates byName, so entries come out in registration order rather than per-machine
        // priority order; requirementSources lets the codec reach each requirement's original
        // JSON.
        for (MachineRecipe recipe : byName.values()) {
            result.add(RecipeSnapshotCodec.encode(recipe, requirementSources));
        }
        return result;
    }

    /** Rebuilds a loader from a {@link #snapshot}; unknown machines and duplicate names are rejected. */
    public static RecipeLoader fromSnapshot(JsonArray snapshot, MachineLoader machines) {
        // A fresh loader, so none of the file-loading state such as problems, source documents or
        // adapter probes is populated.
        RecipeLoader loader = new RecipeLoader();
        for (JsonElement entry : snapshot) {
            MachineRecipe recipe = RecipeSnapshotCodec.decode(entry.getAsJsonObject());
            // Every recipe must name a machine the given MachineLoader knows; one unknown machine
            // aborts the whole rebuild with an exception instead of a recorded problem.
            if (machines.findByName(recipe.machine()) == null) {
                throw new IllegalArgumentException("Server recipe references unknown machine: " + recipe.machine());
            }
            // Recipes register under the source 'server', which counts as editable but has no
            // stored document; on a duplicate name accept has already logged and recorded the
            // collision before this exception is thrown.
            if (!loader.accept(recipe, "server")) {
                throw new IllegalArgumentException("Duplicate server recipe: " + recipe.registryName());
            }
        }
        // Sorting once at the end gives each machine's list the same ordering load produces.
        loader.sortRecipesByPriority();
        return loader;
    }

    public List<String> getProblems() {
        return problems;
    }

    @Nullable
    public MachineRecipe getRecipe(String registryName) {
        // A null name returns null instead of reaching the map.
        return registryName == null ? null : byName.get(registryName);
    }

    public String getSourcePath(String registryName) {
        return registryName == null ? null : sourceByRecipeName.get(registryName);
    }

    public boolean isSourceEditable(String registryName) {
        // Boolean.TRUE.equals treats a missing entry as not editable; file recipes and 'server'
        // recipes register as editable, script and adapter recipes do not.
        return registryName != null && Boolean.TRUE.equals(sourceEditableByRecipeName.get(registryName));
    }

    /** The recipe registry names. */
    public List<String> getRecipeNames() { return List.copyOf(byName.keySet()); }

    /** The collisions seen, already rendered. */
    public List<String> getCollisions() {
        // Each entry reads like "foo: discarded 'b.json', kept 'a.json'", the discarded source
        // being the later one.
        List<String> out = new ArrayList<>(collisions.size());
        for (Collision c : collisions) {
            out.add(c.registryName() + ": discarded '" + c.discardedFile()
                    + "', kept '" + c.survivingFile() + "'");
        }
        return out;
    }

    /**
     * Registers a recipe under its registry name. A name that is already taken keeps its
     * first source; the later one is recorded as a collision and dropped.
     *
     * @return whether the recipe was accepted
     */
    private boolean accept(MachineRecipe recipe, String sourcePath) {
        // Defaults to editable; script and adapter recipes use the three-argument form to register
        // as not editable.
        return accept(recipe, sourcePath, true);
    }

    private boolean accept(MachineRecipe recipe, String sourcePath, boolean sourceEditable) {
        String name = recipe.registryName();
        // Names are compared exactly as given; recipes for different machines still collide when
        // they share a registry name.
        MachineRecipe existing = byName.get(name);
        if (existing != null) {
            // The surviving source is read before returning, so the collision records both the
            // rejected source and the one already holding the name.
            String surviving = sourceByRecipeName.get(name);
            collisions.add(new Collision(name, sourcePath, surviving));
            Modularmachinery.LOG.warn("[MMCE] MachineRecipe with registryName {} already exists!", name);
            Modularmachinery.LOG.warn("[MMCE] Offending files: '{}' and '{}' !", sourcePath, surviving);
            Modularmachinery.LOG.warn("[MMCE]   the file '{}' is DISCARDED; '{}' keeps the name",
                    sourcePath, surviving);
            // Nothing else changes on a collision: byName, both source maps and byMachine keep the
            // first recipe.
            return false;
        }
        byName.put(name, recipe);
        sourceByRecipeName.put(name, sourcePath);
        sourceEditableByRecipeName.put(name, sourceEditable);
        // Lists are appended in acceptance order here; sortRecipesByPriority reorders them
        // afterwards.
        byMachine.computeIfAbsent(recipe.machine(), k -> new ArrayList<>()).add(recipe);
        return true;
    }

    public int filesRead() {
        return filesRead;
    }

    public List<String> getUnknownRequirementTypes() {
        return unknownRequirementTypes;
    }

    /**
     * Collects every .json file below {@code directory}, breadth-first, sorted by file name.
     */
    public static List<File> discoverDirectory(File directory) {
        List<File> candidates = new ArrayList<>();
        // A null or non-directory argument gives an empty list rather than an exception; load
        // reports the missing directory itself.
        if (directory == null || !directory.isDirectory()) {
            return candidates;
        }

        LinkedList<File> directories = new LinkedList<>();
        directories.add(directory);

        while (!directories.isEmpty()) {
            // Taking from the head while subdirectories are appended at the tail makes the walk
            // breadth-first.
            File dir = directories.remove(0);
            File[] files = dir.listFiles();
            // listFiles returns null when a directory cannot be read; that directory is skipped
            // and the walk continues.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    directories.addLast(file);
                } else if (file.getName().endsWith(".json")) {
                    candidates.add(file);
                }
            }
        }
        // Ascending file name, for the same order on every OS.
        candidates.sort(Comparator.comparing(File::getName));
        // The sort above compares bare file names, not paths; List.sort is stable, so two files
        // with the same name in different folders keep their breadth-first order, and that order
        // decides which one wins a registry-name collision.
        return candidates;
    }

    /**
     * Reads every machine recipe from the recipe directory and installs them. Bad files are
     * recorded as problems.
     */
    public void load(MachineLoader machineLoader) {
        // Every table and counter is reset first, so calling load again replaces the previous
        // recipe set instead of merging into it; otherwise reloaded names would collide with their
        // own earlier copies.
        byName.clear();
        requirementSources.clear();
        byMachine.clear();
        problems.clear();
        unknownRequirementTypes.clear();
        collisions.clear();
        sourceByRecipeName.clear();
        sourceEditableByRecipeName.clear();
        recipeSourceDocuments.clear();
        adapterProbes.clear();
        notExpandedAdapters.clear();
        filesRead = 0;

        // Both capture results are discarded here, so messages and probes RecipeAdapters gathered
        // before this load are not attributed to this load's templates when expandAdapter collects
        // them.
        RecipeAdapters.captureProbes();
        RecipeAdapters.captureNotExpanded();

        File directory = ModDataHolder.INSTANCE.getRecipeDirectory();
        // Discovery runs even when the directory is missing and then yields an empty list, so
        // script recipes still install and the report is still logged.
        List<File> candidates = discoverDirectory(directory);
        if (directory == null || !directory.isDirectory()) {
            problems.add("recipe directory is not available: " + directory
                    + " (ModDataHolder.setup() creates it at common setup)");
        }

        // Step 1 — parse every recipe file. Adapter templates are deferred until every
        // explicit recipe name exists.
        List<ParsedFile> parsed = new ArrayList<>();
        for (File candidate : candidates) {
            filesRead++;
            String path = candidate.getPath();
            try (BufferedReader reader = Files.newBufferedReader(candidate.toPath(), StandardCharsets.UTF_8)) {
                // A file that is not valid JSON, or whose top level is not an object, throws here
                // and is caught below as a problem for that path.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                RecipeDefinition def = parse(path, root, machineLoader);
                if (def == null) {
                    continue; // problem already recorded
                }
                parsed.add(new ParsedFile(path, def));
                // Only files that parsed into a definition keep a copy of their root document,
                // which getRecipeSource later serves.
                recipeSourceDocuments.put(path, root.deepCopy());
            } catch (Exception ex) {
                // Any exception, reader I/O errors included, costs only this file; the loop
                // continues with the next candidate.
                problems.add(path + ": " + ex);
            }
        }

        // Step 2 — register explicit machine recipes before expanding templates.
        int total = 0;
        for (ParsedFile file : parsed) {
            RecipeDefinition def = file.definition();
            // Adapter templates are skipped in this pass and handled in step four.
            if (def.adapter() != null) {
                continue;
            }
            for (MachineDefinition md : def.machines()) {
                // A machine that cannot be found skips only its own entry; the file's other
                // machines still register.
                if (machineLoader.findByName(md.name()) == null) {
                    problems.add(file.path() + ": names machine '" + md.name()
                            + "' which did not load (its '" + def.registryName() + "' variant is not registered)");
                    continue;
                }
                // The definition's shared fields are copied into one recipe per machine, each
                // under its own recipeName; the fifth constructor argument is passed as null.
                MachineRecipe recipe = new MachineRecipe(
                        md.name(), md.recipeName(), def.recipeTime(),
                        def.requirements(), null, def.cancelOnPerTickFailure(),
                        def.maxThreads(), def.threadName(), def.priority(), def.commands(),
                        def.tooltips(), def.parallelized(), def.loadJEI(), def.displayName());
                // Only accepted recipes count; a name collision leaves total unchanged.
                if (accept(recipe, file.path())) {
                    total++;
                }
            }
        }

        // Step 3 — CraftTweaker recipes, then the dynamic machine adapters.
        total += installScriptRecipes(machineLoader);
        // Dynamic machine adapters are registered from the loaded machines before any template is
        // expanded in the next step.
        RecipeAdapterRegistry.registerDynamicMachineAdapters(machineLoader.all());

        // Step 4 — expand adapter templates last.
        for (ParsedFile file : parsed) {
            RecipeDefinition def = file.definition();
            if (def.adapter() != null) {
                // Templates run last, so a generated recipe never takes a name from an explicit or
                // script recipe; it loses any collision instead.
                total += expandAdapter(file.path(), def, machineLoader);
            }
        }

        // Sorting follows all registration, since steps two to four each append to the per-machine
        // lists.
        sortRecipesByPriority();
        report(total);
    }

    /**
     * (Re)installs every staged CraftTweaker recipe. A snapshot already installed from the
     * same source is skipped.
     *
     * <p>Returns how many were newly accepted.
     */
    public int installScriptRecipes(MachineLoader machines) {
        int added = 0;
        // Each staged snapshot's 'name' serves both as its registry name and as the suffix of its
        // source tag.
        for (JsonObject snapshot : ScriptRecipeRegistry.snapshots()) {
            String name = snapshot.get("name").getAsString();
            String source = "CraftTweaker:" + name;
            // Already installed from this source — a re-run, not a collision.
            if (source.equals(sourceByRecipeName.get(name))) {
                continue;
            }
            try {
                MachineRecipe recipe = RecipeSnapshotCodec.decode(snapshot);
                // Callbacks for this name are applied before the machine check, so a failing
                // callback is also caught below.
                ScriptRecipeRegistry.applyCallbacks(name, recipe);
                if (machines.findByName(recipe.machine()) == null) {
                    throw new IllegalArgumentException("Unknown machine: " + recipe.machine());
                }
                // Script recipes register as not editable, so getRecipeSource never serves them.
                if (accept(recipe, source, false)) {
                    added++;
                }
            } catch (RuntimeException invalid) {
                // Any runtime failure from decoding, callbacks or the machine check rejects only
                // this snapshot; it is both recorded as a problem and logged.
                problems.add(source + ": " + invalid.getMessage());
                Modularmachinery.LOG.error("[MMCE] rejected script recipe {}: {}",
                        name, invalid.getMessage());
            }
        }
        // Sorted here too because this public method can run outside load, and the per-machine
        // lists must stay ordered afterwards.
        sortRecipesByPriority();
        return added;
    }

    private void sortRecipesByPriority() {
        // Ascending priority first, then descending sortingWeight: priorities 5 and 0 order as 0
        // then 5, and within priority 0 weights 3 and 10 order as 10 then 3. List.sort is stable,
        // so full ties keep acceptance order.
        byMachine.values().forEach(recipes -> recipes.sort(
                Comparator.comparingInt(MachineRecipe::priority)
                        .thenComparing(Comparator.comparingInt(MachineRecipe::sortingWeight).reversed())));
    }

    /**
     * Pairs a parsed definition with its file path, carried from step one into steps two and four.
     */
    private record ParsedFile(String path, RecipeDefinition definition) {}

    private int expandAdapter(String adapterPath, RecipeDefinition def, MachineLoader machineLoader) {
        int registered = 0;
        // Each machine the template names is expanded separately; a missing machine is reported
        // and skipped without stopping the others.
        for (MachineDefinition md : def.machines()) {
            if (machineLoader.findByName(md.name()) == null) {
                problems.add(adapterPath + ": names machine '" + md.name()
                        + "' which did not load (adapter " + def.adapter()
                        + " cannot be expanded for it)");
                continue;
            }
            RecipeAdapterRegistry.registerBuiltIns();
            int beforeNotExpanded = notExpandedAdapters.size();
            // The template's modifiers and requirements are handed to the adapter registry
            // together with the adapter id and this one machine name.
            Collection<MachineRecipe> adapted = RecipeAdapterRegistry.createRecipesFor(
                    def.adapter(), md.name(), def.modifiers(), def.requirements());
            // The expander records not-expanded machines into RecipeAdapters' own list;
            // collect the messages it just added.
            List<String> newNotExpanded = RecipeAdapters.captureNotExpanded();
            // Each message gains the template's path so the report shows which file asked for the
            // expansion.
            for (String msg : newNotExpanded) {
                notExpandedAdapters.add(msg + "  [template: " + adapterPath + "]");
            }
            // Probes merge by adapter id, so a second template using the same adapter overwrites
            // the first one's probe.
            adapterProbes.putAll(RecipeAdapters.captureProbes());
            // A null result counts as no recipes; messages and probes were already collected
            // above.
            if (adapted == null) {
                continue;
            }
            for (MachineRecipe recipe : adapted) {
                // A JSON-authored display name overrides the generated one.
                if (!def.displayName().isBlank()) {
                    recipe = recipe.withDisplayName(def.displayName());
                }
                // Template priority, commands, tooltips, parallelized and loadJEI are stamped onto
                // every generated recipe, which registers under 'internal/adapter/<id>' as not
                // editable; a colliding generated name therefore reports that tag, not the
                // template file.
                if (accept(recipe.withPriority(def.priority()).withCommands(def.commands())
                                .withMetadata(def.tooltips(), def.parallelized(), def.loadJEI()),
                        "internal/adapter/" + def.adapter(), false)) {
                    registered++;
                }
            }
        }
        return registered;
    }

    /**
     * Strips a trailing '.json': 'furnace.json' gives 'furnace'; other names come back unchanged.
     */
    private static String nameOf(File file) {
        String name = file.getName();
        return name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
    }

    /**
     * One machine and the registry name its recipe gets; with several machines each carries its
     * own '_sub_' name.
     */
    private record MachineDefinition(String name, String recipeName) {}

    /**
     * Everything parse reads from one recipe file; step two turns it into one recipe per machine,
     * or step four feeds it to an adapter expansion.
     */
    private record RecipeDefinition(
            List<MachineDefinition> machines,
            String registryName,
            int recipeTime,
            List<Requirement> requirements,
            @Nullable ResourceLocation adapter,
            List<RecipeModifier> modifiers,
            boolean cancelOnPerTickFailure,
            int maxThreads,
            String threadName,
            int priority,
            RecipeCommandContainer commands,
            List<String> tooltips,
            boolean parallelized,
            boolean loadJEI,
            String displayName
        ) {}

    @Nullable
    private RecipeDefinition parse(String path, JsonObject root, MachineLoader machineLoader) {
        // A missing key and an explicit JSON null are both rejected.
        if (!root.has("machine") || root.get("machine").isJsonNull()) {
            problems.add(path + ": no 'machine'");
            return null;
        }
        // Machine can be either an array of machine names or simply one machine name as string
        JsonElement elementMachine = root.get("machine");
        List<String> unqualifiedMachines = new ArrayList<>();
        if (elementMachine.isJsonArray()) {
            JsonArray machineArray = elementMachine.getAsJsonArray();
            if (machineArray.isEmpty()) {
                problems.add(path + ": 'machine' is an array, but it's empty! Provide at least 1 owning-machine name!");
                return null;
            }
            // One non-string entry rejects the whole file, even if earlier entries were valid.
            for (JsonElement element : machineArray) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    unqualifiedMachines.add(element.getAsString());
                } else {
                    problems.add(path + ": found an element in the array specified in 'machine' that is not a string! " + element);
                    return null;
                }
            }
        } else if (elementMachine.isJsonPrimitive() && elementMachine.getAsJsonPrimitive().isString()) {
            unqualifiedMachines.add(elementMachine.getAsString());
        } else {
            problems.add(path + ": 'machine' has to be either an array of strings or just a string! — Found " + elementMachine + " instead!");
            return null;
        }
        // All given machines must be found
        for (String machine : unqualifiedMachines) {
            // Every listed machine must already be loaded; one unknown name rejects the file for
            // all of them.
            if (machineLoader.findByName(machine) == null) {
                problems.add(path + ": names machine '" + machine + "' which did not load");
                return null;
            }
        }
        // Holds one MachineDefinition per listed machine, in the order given.
        List<MachineDefinition> energyMachines = new ArrayList<>(unqualifiedMachines.size());

        // Registry name; adapter templates fall back to the file name
        String registryName = root.has("adapter")
                ? string(root, "registryName", string(root, "registryname", nameOf(new File(path))))
                : string(root, "registryName", string(root, "registryname", null));
        // 'registryName' is tried before 'registryname'; an adapter file without either falls back
        // to its file name, so 'smelt.json' becomes 'smelt', while any other file must name
        // itself.
        if (registryName == null) {
            problems.add(path + ": no registryName (upstream rejects this)");
            return null;
        }
        // For machines ["a", "b"] and name "smelt", the loop gives "smelt_sub_0" for a and
        // "smelt_sub_1" for b; a single machine keeps "smelt" unchanged.
        if (unqualifiedMachines.size() == 1) {
            // Only one machine, doesn't require postfixing. Just use the given name
            MachineDefinition definition = new MachineDefinition(unqualifiedMachines.get(0), registryName);
            energyMachines.add(definition);
        } else {
            // Postfix all names to have unique names for each used machine
            for (int i = 0; i < unqualifiedMachines.size(); i++) {
                MachineDefinition definition = new MachineDefinition(unqualifiedMachines.get(i), registryName + "_sub_" + i);
                energyMachines.add(definition);
            }
        }

        // Recipe time, required unless this is an adapter recipe
        boolean hasAdapter = root.has("adapter");
        if (!hasAdapter) {
            // Outside adapters, recipeTime must be a JSON primitive; an array, object or null
            // fails this check.
            if (!root.has("recipeTime") || !root.get("recipeTime").isJsonPrimitive()) {
                problems.add(path + ": no recipeTime (upstream rejects this)");
                return null;
            }
        }
        // An adapter file without recipeTime gets 0; a non-numeric string makes getAsInt throw,
        // which load catches as a problem for the file.
        int recipeTime = (root.has("recipeTime")) ? root.get("recipeTime").getAsInt() : 0;

        ResourceLocation adapter = null;
        // A JSON null adapter leaves adapter null, which the next check reports as invalid because
        // the key is present.
        if (root.has("adapter") && !root.get("adapter").isJsonNull()) {
            adapter = ResourceLocation.m_135820_(root.get("adapter").getAsString());
        }
        // A null result from the resource-location call, or a null value, is reported as an
        // invalid location and rejects the file.
        if (hasAdapter && adapter == null) {
            problems.add(path + ": 'adapter' is not a valid resource location");
            return null;
        }

        // Requirements
        List<Requirement> requirements = new ArrayList<>();
        // A 'requirements' value that is not an array is treated as empty, without a problem
        // entry.
        if (root.has("requirements") && root.get("requirements").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("requirements")) {
                // A non-object entry makes getAsJsonObject throw, which escapes to load's catch; a
                // null from parseRequirement drops the whole recipe, so one bad requirement
                // rejects the file.
                Requirement r = parseRequirement(path, element.getAsJsonObject());
                if (r == null) {
                    return null; // problem already recorded
                }
                requirements.add(r);
            }
        }

        // A recipe with neither requirements nor an adapter is rejected.
        if (!hasAdapter && requirements.isEmpty()) {
            problems.add(path + ": no 'requirements' and no 'adapter'");
            return null;
        }

        // Modifiers are only read for adapter recipes.
        List<RecipeModifier> modifiers = new ArrayList<>();
        // Without an adapter the modifiers key is ignored even when present, and no problem is
        // recorded.
        if (adapter != null && root.has("modifiers")) {
            if (!root.get("modifiers").isJsonArray()) {
                problems.add(path + ": 'modifiers' has to be an array of modifier objects! (upstream rejects this)");
                return null;
            }
            for (JsonElement element : root.getAsJsonArray("modifiers")) {
                if (!element.isJsonObject()) {
                    problems.add(path + ": elements of 'modifiers' have to be modifier objects!");
                    return null;
                }
                RecipeModifier modifier = RecipeModifier.deserialize(element.getAsJsonObject());
                // An incomplete modifier is skipped, not fatal: the remaining modifiers and the
                // recipe itself still load.
                if (modifier == null) {
                    problems.add(path + ": a 'modifiers' entry is not a complete modifier "
                            + "(target, io, multiplier and an operation in 0..1 are all required) — skipped");
                    continue;
                }
                modifiers.add(modifier);
            }
        }

        // cancelIfPerTickFails — a malformed value is reported but does not reject the recipe.
        boolean cancelOnPerTickFailure = false;
        // Absent or malformed leaves false; together with maxThreads and threadName, this differs
        // from priority, tooltips, parallelized, loadJEI and displayName, where a malformed value
        // rejects the file.
        if (root.has("cancelIfPerTickFails")) {
            if (root.get("cancelIfPerTickFails").isJsonPrimitive()
                    && root.get("cancelIfPerTickFails").getAsJsonPrimitive().isBoolean()) {
                cancelOnPerTickFailure = root.get("cancelIfPerTickFails").getAsBoolean();
            } else {
                problems.add(path + ": 'cancelIfPerTickFails' has to be a boolean! (if specified)");
            }
        }

        // maxThreads — a malformed value is reported but does not reject the recipe.
        int maxThreads = -1;
        if (root.has("maxThreads")) {
            if (root.get("maxThreads").isJsonPrimitive()
                    && root.get("maxThreads").getAsJsonPrimitive().isNumber()) {
                // maxThreads stays -1 when absent or malformed.
                maxThreads = root.get("maxThreads").getAsInt();
            } else {
                problems.add(path + ": 'maxThreads' has to be a number! (if specified)");
            }
        }

        // threadName — a malformed value is reported but does not reject the recipe.
        String threadName = "";
        if (root.has("threadName")) {
            if (root.get("threadName").isJsonPrimitive()
                    && root.get("threadName").getAsJsonPrimitive().isString()) {
                threadName = root.get("threadName").getAsString();
            } else {
                problems.add(path + ": 'threadName' has to be a string! (if specified)");
            }
        }

        // priority — each machine's recipes are sorted ascending by it.
        int priority = 0;
        // Unlike maxThreads or threadName, a malformed priority rejects the whole file.
        if (root.has("priority")) {
            JsonElement priorityElement = root.get("priority");
            if (!priorityElement.isJsonPrimitive() || !priorityElement.getAsJsonPrimitive().isNumber()) {
                problems.add(path + ": 'priority' has to be a number! (if specified)");
                return null;
            }
            priority = priorityElement.getAsInt();
        }

        RecipeCommandContainer commands;
        try {
            // Command parsing reads the root object itself; its IllegalArgumentException message
            // becomes the problem and rejects the file.
            commands = RecipeCommandContainer.parse(root);
        } catch (IllegalArgumentException invalidCommands) {
            problems.add(path + ": " + invalidCommands.getMessage());
            return null;
        }

        List<String> tooltips = new ArrayList<>();
        if (root.has("tooltips")) {
            JsonElement tooltipsElement = root.get("tooltips");
            if (!tooltipsElement.isJsonArray()) {
                problems.add(path + ": 'tooltips' has to be an array of strings! (if specified)");
                return null;
            }
            for (JsonElement tooltip : tooltipsElement.getAsJsonArray()) {
                if (tooltip.isJsonPrimitive() && tooltip.getAsJsonPrimitive().isString()) {
                    tooltips.add(tooltip.getAsString());
                } else {
                    problems.add(path + ": every 'tooltips' entry has to be a string!");
                    return null;
                }
            }
        }

        // The default comes from the config setting, so the same file can load with a different
        // value under another configuration.
        boolean parallelized = Config.recipeParallelizeEnabledByDefault();
        if (root.has("parallelized")) {
            if (!root.get("parallelized").isJsonPrimitive()
                    || !root.getAsJsonPrimitive("parallelized").isBoolean()) {
                problems.add(path + ": 'parallelized' has to be a boolean! (if specified)");
                return null;
            }
            parallelized = root.get("parallelized").getAsBoolean();
        }

        // loadJEI defaults to true when absent.
        boolean loadJEI = true;
        if (root.has("loadJEI")) {
            if (!root.get("loadJEI").isJsonPrimitive()
                    || !root.getAsJsonPrimitive("loadJEI").isBoolean()) {
                problems.add(path + ": 'loadJEI' has to be a boolean! (if specified)");
                return null;
            }
            loadJEI = root.get("loadJEI").getAsBoolean();
        }

        // Optional display name, a string of at most 200 characters.
        String displayName = "";
        if (root.has("displayName")) {
            JsonElement displayNameElement = root.get("displayName");
            // Exactly 200 characters passes and 201 rejects the file; an empty string is kept and
            // counts as blank in expandAdapter, so it never overrides a generated name.
            if (!displayNameElement.isJsonPrimitive()
                    || !displayNameElement.getAsJsonPrimitive().isString()
                    || displayNameElement.getAsString().length() > 200) {
                problems.add(path + ": 'displayName' must be a string of at most 200 characters");
                return null;
            }
            displayName = displayNameElement.getAsString();
        }

        // The machines list carries the per-machine registry names built above.
        return new RecipeDefinition(
                energyMachines, registryName, recipeTime, requirements, adapter, modifiers,
                cancelOnPerTickFailure, maxThreads, threadName, priority, commands,
                tooltips, parallelized, loadJEI, displayName);
    }

    /** The amount clamped to 1..64, default 1. */
    private static int clampedItemAmount(JsonObject req) {
        // Examples: 100 gives 64, 0 and -5 give 1, and a missing or non-primitive amount gives 1.
        // A non-numeric string makes getAsInt throw NumberFormatException, an
        // IllegalArgumentException that parseRequirement turns into a problem.
        if (req.has("amount") && req.get("amount").isJsonPrimitive()) {
            return Math.max(1, Math.min(64, req.get("amount").getAsInt()));
        }
        return 1;
    }

    /** The chance key when present and 0.0<=chance<=1.0, else exactly 1.0. */
    private static float chanceOf(JsonObject req) {
        if (req.has("chance") && req.get("chance").isJsonPrimitive()) {
            float c = req.get("chance").getAsFloat();
            // Out-of-range values fall back to full chance rather than being clamped: 1.5 and -0.1
            // both give 1.0, 0.25 stays 0.25, and NaN fails both comparisons and gives 1.0.
            return (c >= 0 && c <= 1) ? c : 1.0F;
        }
        return 1.0F;
    }

    /** The fluid amount, at least 0; a missing amount is an error. */
    private static int requiredFluidAmount(String path, JsonObject req) {
        if (req.has("amount") && req.get("amount").isJsonPrimitive()) {
            // Negative amounts rise to 0, so -10 gives 0; unlike items there is no upper clamp.
            return Math.max(0, req.get("amount").getAsInt());
        }
        // Thrown instead of returning a value and caught in parseRequirementBody, which records
        // the message and drops the requirement.
        throw new RequiredKeyMissing(path + ": fluid requirement has no amount");
    }

    @Nullable
    private Requirement parseRequirement(String path, JsonObject req) {
        try {
            // A null body result means the failure was already recorded as a problem or an unknown
            // type; it is passed on as null so parse rejects the recipe.
            Requirement parsed = parseRequirementBody(path, req);
            if (parsed != null) {
                // The shared post-processing runs only on a non-null requirement, starting with
                // these two calls on the original JSON object.
                RequirementBatchEditor.applySource(parsed, req);
                parsed.setSelectorTag(SelectorTags.read(req));
                // Trigger keys apply to every requirement type, so they are read here once.
                if (req.has("triggerTime")) {
                    if (!req.get("triggerTime").isJsonPrimitive()
                            || !req.getAsJsonPrimitive("triggerTime").isNumber()) {
                        throw new IllegalArgumentException("'triggerTime' has to be a number");
                    }
                    // Negative trigger times become 0, so -20 gives 0.
                    parsed.setTriggerTime(Math.max(0, req.get("triggerTime").getAsInt()));
                }
                if (req.has("triggerRepeatable")) {
                    if (!req.get("triggerRepeatable").isJsonPrimitive()
                            || !req.getAsJsonPrimitive("triggerRepeatable").isBoolean()) {
                        throw new IllegalArgumentException("'triggerRepeatable' has to be a boolean");
                    }
                    parsed.setTriggerRepeatable(req.get("triggerRepeatable").getAsBoolean());
                }
                if (req.has("ignoreOutputCheck")) {
                    if (!req.get("ignoreOutputCheck").isJsonPrimitive()
                            || !req.getAsJsonPrimitive("ignoreOutputCheck").isBoolean()) {
                        throw new IllegalArgumentException("'ignoreOutputCheck' has to be a boolean");
                    }
                    parsed.setIgnoreOutputCheck(req.get("ignoreOutputCheck").getAsBoolean());
                }
                // Stored last, so a requirement that failed a trigger check never gets a source
                // entry; the deep copy keeps later changes to req out of the stored source.
                requirementSources.put(parsed, req.deepCopy());
            }
            return parsed;
        } catch (IllegalArgumentException | JsonParseException invalid) {
            // One bad value drops exactly one recipe and never prevents the rest of
            // the recipe directory from loading.
            problems.add(path + ": " + invalid.getMessage());
            return null;
        }
    }

    private Requirement parseRequirementBody(String path, JsonObject req) {
        // A JSON null type counts as missing, through the string helper's fallback.
        String type = string(req, "type", null);
        if (type == null) {
            problems.add(path + ": a requirement has no 'type'");
            return null;
        }
        String ioKeyStr = string(req, "io-type", null);
        if (ioKeyStr == null) {
            problems.add(path + ": a requirement of type " + type + " has no io-type");
            return null;
        }

        // An io-type string IOType does not recognise yields null and rejects the requirement.
        IOType ioType = IOType.getByString(ioKeyStr);
        if (ioType == null) {
            problems.add(path + ": requirement '" + type + "' has an invalid io-type");
            return null;
        }

        try {
            Requirements.registerBuiltIns();
            // The type string becomes a ResourceLocation and is looked up in the requirement type
            // registry first; only when nothing is registered does the switch below handle the
            // three built-in ids.
            ResourceLocation requirementType = ResourceLocation.m_135820_(type);
            RequirementType registered = requirementType == null
                    ? null : RequirementTypeRegistry.get(requirementType);
            if (registered != null) {
                try {
                    return registered.createRequirement(ioType, req);
                } catch (RequirementParseException failure) {
                    problems.add(path + ": " + failure.getMessage());
                    return null;
                }
            }
            switch (type) {

                case TYPE_ENERGY: {
                    // energyPerTick must be a primitive; getAsInt then takes it unclamped, so 0
                    // and negative values pass through.
                    if (!req.has("energyPerTick") || !req.get("energyPerTick").isJsonPrimitive()) {
                        problems.add(path + ": energy requirement has no energyPerTick");
                        return null;
                    }
                    return new RequirementEnergy(ioType, req.get("energyPerTick").getAsInt());
                }

                case TYPE_ITEM: {
                    String item = string(req, "item", null);
                    // An empty item id is treated like a missing one.
                    if (item == null || item.isEmpty()) {
                        problems.add(path + ": item requirement has no 'item' key");
                        return null;
                    }
                    return new RequirementItem(ioType, item,
                            clampedItemAmount(req), chanceOf(req));
                }

                case TYPE_FLUID: {
                    String fluid = string(req, "fluid", null);
                    if (fluid == null || fluid.isEmpty()) {
                        problems.add(path + ": fluid requirement has no 'fluid' key");
                        return null;
                    }
                    return new RequirementFluid(ioType, fluid,
                            requiredFluidAmount(path, req), chanceOf(req));
                }

                default:
                    // Unknown types are collected once and reported; the recipe is skipped.
                    if (!unknownRequirementTypes.contains(type)) {
                        unknownRequirementTypes.add(type);
                    }
                    // No problem line is added for this case; the skipped recipe shows up only
                    // through unknownRequirementTypes and the report's list of them.
                    return null;
            }
        } catch (RequiredKeyMissing missing) {
            problems.add(missing.getMessage());
            return null;
        }
    }

    private void report(int total) {
        // total counts only accepted recipes from all three sources, while filesRead counts every
        // candidate file.
        Modularmachinery.LOG.info("[MMCE] machine recipes loaded: {} from {} file(s) read, across {} machine(s)",
                total, filesRead, byMachine.size());
        for (Map.Entry<String, List<MachineRecipe>> e : byMachine.entrySet()) {
            Modularmachinery.LOG.info("[MMCE]   {} — {} recipe(s)", e.getKey(), e.getValue().size());
        }
        if (!collisions.isEmpty()) {
            // Each collision is logged in the same rendered text getCollisions hands to callers.
            Modularmachinery.LOG.warn("[MMCE] {} recipe name(s) claimed by more than one file; "
                    + "the LATER file is discarded, exactly as upstream does:", collisions.size());
            getCollisions().forEach(c -> Modularmachinery.LOG.warn("[MMCE]   {}", c));
        }
        if (!unknownRequirementTypes.isEmpty()) {
            Modularmachinery.LOG.warn("[MMCE] {} requirement type(s) not implemented by this port "
                    + "(recipes using them are skipped):", unknownRequirementTypes.size());
            unknownRequirementTypes.forEach(t -> Modularmachinery.LOG.warn("[MMCE]   {}", t));
        }
        for (Map.Entry<ResourceLocation, AdapterMinecraftFurnace.Probe> e : adapterProbes.entrySet()) {
            Modularmachinery.LOG.info("[MMCE] adapter {} generated recipes: {}", e.getKey(), e.getValue());
        }
        if (!notExpandedAdapters.isEmpty()) {
            Modularmachinery.LOG.warn("[MMCE] {} adapter template(s) produced NO recipes — "
                    + "the machines they name have none from these files:", notExpandedAdapters.size());
            notExpandedAdapters.forEach(msg -> Modularmachinery.LOG.warn("[MMCE]   {}", msg));
        }
        if (!problems.isEmpty()) {
            Modularmachinery.LOG.warn("[MMCE] {} recipe problem(s):", problems.size());
            problems.forEach(p -> Modularmachinery.LOG.warn("[MMCE]   {}", p));
        }

        // Aggregate the item-resolution results — how many recipe item ids the legacy-id
        // shims mapped to 1.20.1, and which still do not resolve at all.
        List<String> unresolvedItems = new ArrayList<>();
        List<String> aliased = new ArrayList<>();
        // The scan walks byMachine, so only accepted recipes are checked; an unresolvable
        // RequirementItem goes to unresolvedItems, and a resolvable one with a resolution note
        // goes to aliased.
        for (List<MachineRecipe> recipes : byMachine.values()) {
            for (MachineRecipe recipe : recipes) {
                for (Requirement r : recipe.requirements()) {
                    if (r instanceof RequirementItem ri) {
                        if (!ri.isResolvable()) {
                            unresolvedItems.add(recipe.registryName() + " -> " + ri.getRawId());
                        } else if (ri.getResolutionNote() != null) {
                            aliased.add(recipe.registryName() + ": " + ri.getRawId()
                                    + " -> " + ri.getResolutionNote());
                        }
                    }
                }
            }
        }
        if (!aliased.isEmpty()) {
            Modularmachinery.LOG.info("[MMCE] {} recipe item id(s) mapped to 1.20.1 by the legacy id "
                            + "shims (metadata: {} / ore-dict: {} entries):", aliased.size(),
                    ItemMetadataShim.mappedCount(), ItemTagShim.mappedCount());
            aliased.forEach(a -> Modularmachinery.LOG.info("[MMCE]   {}", a));
        }
        if (!unresolvedItems.isEmpty()) {
            Modularmachinery.LOG.warn("[MMCE] {} recipe item id(s) do not resolve (mod missing?), those recipes cannot run:",
                    unresolvedItems.size());
            unresolvedItems.forEach(u -> Modularmachinery.LOG.warn("[MMCE]   {}", u));
        }
    }

    private static String string(JsonObject obj, String key, String fallback) {
        // A missing key and a JSON null both return the fallback; any other present value goes
        // through getAsString, which throws for arrays and objects.
        return (obj.has(key) && !obj.get(key).isJsonNull()) ? obj.get(key).getAsString() : fallback;
    }

    /**
     * Unchecked exception carrying the full problem text from requiredFluidAmount up to
     * parseRequirementBody's catch.
     */
    private static final class RequiredKeyMissing extends RuntimeException {
        RequiredKeyMissing(String message) {
            super(message);
        }
    }
}
