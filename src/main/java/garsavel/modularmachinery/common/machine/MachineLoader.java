/*
 * Loads modular machine definitions from JSON files under a directory into DynamicMachine objects.
 * The files are grouped by extension. Variable files are read first into the shared
 * MachineVariables. Each machine file then passes through readMachineFile, which builds its
 * pattern, sends each element through the variables and the resolver, applies optional settings
 * and registers the machine with a deep copy of its JSON. Errors in a single file or entry are
 * appended to the shared problems list rather than thrown. snapshot and fromSnapshot write the
 * loaded state out as JSON and replay it through the same reader, and fillMissing uses the stored
 * patterns to place blocks in a level.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.util.SmartInterfaceType;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loads the machinery directory into memory.
 *
 * <p>Every JSON file beneath the directory is read, however deeply nested. Files ending in {@code .var.json}
 * are variable definitions; every other {@code .json} file is a machine. Problems with single files are
 * skipped and recorded in {@link #getProblems()}, so one damaged file does not take down the rest of the
 * directory.
 *
 * <p>Variables are parsed first: a machine's parts reference them.
 */
public final class MachineLoader {

    /** What a file contains, recognised by extension alone. */
    public enum FileType {
        /** Element-set definitions ({@code *.var.json}). */
        VARIABLES,
        /** Machine definitions (every other JSON file). */
        MACHINE;

        /**
         * MACHINE accepts any name ending in ".json", so "a.var.json" passes both tests; callers
         * must test VARIABLES first, as discoverDirectory does.
         */
        public boolean accepts(String name) {
            switch (this) {
                case VARIABLES:
                    return name.endsWith(".var.json");
                default:
                    return name.endsWith(".json");
            }
        }
    }

    /**
     * Returns which files under {@code directory} hold variables and which hold machines, recursing into every
     * subdirectory.
     *
     * <p>Lists are sorted by file name.
     */
    public static Map<FileType, List<File>> discoverDirectory(File directory) {
        // Both types get a list before any checks, so callers can read either key without a null
        // check, even when the directory is missing.
        Map<FileType, List<File>> found = new EnumMap<>(FileType.class);
        for (FileType type : FileType.values()) {
            found.put(type, new ArrayList<>());
        }
        if (directory == null || !directory.isDirectory()) {
            return found;
        }
        // Works as a breadth-first queue: remove(0) takes from the head and subdirectories are
        // appended at the tail, so shallower directories are listed first.
        LinkedList<File> pending = new LinkedList<>();
        pending.add(directory);
        while (!pending.isEmpty()) {
            File dir = pending.remove(0);
            File[] entries = dir.listFiles();
            // listFiles returns null when the directory cannot be listed; that directory is
            // skipped without recording a problem.
            if (entries == null) {
                continue;
            }
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    pending.addLast(entry);
                } else if (FileType.VARIABLES.accepts(entry.getName())) {
                    found.get(FileType.VARIABLES).add(entry);
                } else if (FileType.MACHINE.accepts(entry.getName())) {
                    found.get(FileType.MACHINE).add(entry);
                }
            }
        }
        // Sorting uses the bare file name, not the path, so files in different subdirectories
        // interleave by name. List.sort is stable, so equal names keep discovery order, and the
        // later one then replaces the earlier one under the same key.
        for (List<File> files : found.values()) {
            files.sort(Comparator.comparing(File::getName));
        }
        return found;
    }

    private final Map<ResourceLocation, DynamicMachine> machines = new LinkedHashMap<>();
    private final MachineVariables variables = new MachineVariables();
    /**
     * Every element is resolved here at load time. Any that fail are kept for reportUnresolved at
     * the end of load.
     */
    private final BlockStateResolver resolver = new BlockStateResolver();
    /**
     * Appended to by every reader instead of throwing; cleared only at the start of load.
     */
    private final List<String> problems = new ArrayList<>();

    //The machine definitions as read, keyed by file name; used to build the snapshot.
    private final Map<String, JsonObject> definitions = new LinkedHashMap<>();
    /**
     * Keyed by registry name rather than file token. It is filled only by loadMachines, so a
     * loader built by fromSnapshot has no source paths.
     */
    private final Map<String, String> sourceByRegistryName = new LinkedHashMap<>();

    /**
     * The loaded variables and machine definitions as JSON.
     *
     * <p>Built from what was loaded rather than parsed from disk.
     */
    public JsonObject snapshot() {
        JsonObject out = new JsonObject();

        JsonObject variables = new JsonObject();
        // Each variable becomes a JSON array of its strings under its own name.
        this.variables.asMap().forEach((name, elements) -> {
            JsonArray arr = new JsonArray();
            elements.forEach(arr::add);
            variables.add(name, arr);
        });

        //The definition as authored, enriched with the values the loader derived from it and with the
        // factory runtime settings.
        JsonObject machines = new JsonObject();
        this.definitions.forEach((name, json) -> {
            // A deep copy, so the properties added below never alter the stored definition.
            JsonObject full = json.deepCopy();

            // The key is built the same way readMachineFile builds it from the file token, and
            // both maps are filled together, so the lookup finds the matching machine.
            DynamicMachine machine = this.machines.get(new ResourceLocation("modularmachinery", name));
            // Written in the form readMachineFile parses back with Integer.parseInt(hex, 16); for
            // example 0xFF8800 becomes "ff8800". This and the lines below overwrite any authored
            // value with the value the machine currently holds.
            full.addProperty("color", Integer.toHexString(machine.getDefinedColor()));
            full.addProperty("has-factory", machine.isHasFactory());
            full.addProperty("prefix", machine.getPrefix());
            full.addProperty("parallelizable", machine.isParallelizable());
            full.addProperty("max-parallelism", machine.getMaxParallelism());
            full.addProperty("parallelism", machine.getInternalParallelism());

            // readMachineFile ignores this key. fromSnapshot applies it after the machine has been
            // rebuilt.
            JsonObject factory = new JsonObject();
            factory.addProperty("maxThreads", machine.getMaxThreads());
            JsonObject presets = new JsonObject();
            machine.getCoreThreadPresets().forEach((thread, recipes) -> {
                JsonArray arr = new JsonArray();
                recipes.forEach(arr::add);
                presets.add(thread, arr);
            });
            factory.add("coreThreads", presets);
            full.add("factoryRuntime", factory);

            machines.add(name, full);
        });

        out.add("variables", variables);
        out.add("machines", machines);
        return out;
    }

    /**
     * Rebuilds the definitions from a snapshot.
     *
     * <p>Every machine is parsed again through the same reader that built it.
     */
    public static MachineLoader fromSnapshot(JsonObject snapshot) {
        MachineLoader loader = new MachineLoader();
        // Problems from the variables are tagged with the origin "server", because there is no
        // file name.
        loader.readVariableFile("server", snapshot.getAsJsonObject("variables"));
        snapshot.getAsJsonObject("machines").entrySet().forEach(entry -> {
            JsonObject definition = entry.getValue().getAsJsonObject();
            // The entry key is the file token, so the rebuilt machine gets the same resource
            // location it had when snapshot was taken.
            DynamicMachine machine = loader.readMachineFile(entry.getKey(), definition);

            // Unlike load, one machine that fails to parse aborts the whole rebuild.
            // readMachineFile has already recorded the cause in problems.
            if (machine == null) {
                throw new IllegalArgumentException("Invalid server machine: " + entry.getKey());
            }
            // When the block is present, both maxThreads and coreThreads must be too; a missing
            // one yields null from Gson and the call on it throws.
            if (definition.has("factoryRuntime")) {
                JsonObject factory = definition.getAsJsonObject("factoryRuntime");
                machine.setMaxThreads(factory.get("maxThreads").getAsInt());
                factory.getAsJsonObject("coreThreads").entrySet().forEach(preset -> {
                    List<String> recipes = new ArrayList<>();
                    preset.getValue().getAsJsonArray().forEach(recipe -> recipes.add(recipe.getAsString()));
                    machine.addCoreThreadPreset(preset.getKey(), recipes);
                });
            }
        });
        return loader;
    }

    public Map<ResourceLocation, DynamicMachine> getMachines() {
        // Returns the live map, so changes made by callers affect this loader.
        return machines;
    }

    public MachineVariables getVariables() {
        return variables;
    }

    /** Every tolerated problem encountered while reading the files; empty when everything was clean. */
    public List<String> getProblems() {
        return problems;
    }

    /**
     * The path of the file that defined the named machine, or null if unknown.
     */
    public String getSourcePath(String registryName) {
        // Returns null for a machine that loaded from a snapshot or through parseMachineFile,
        // because only loadMachines fills this map.
        return registryName == null ? null : sourceByRegistryName.get(registryName);
    }

    public BlockStateResolver getResolver() {
        return resolver;
    }

    /**
     * The ResourceManager argument is not used; everything comes from the directory held by
     * ModDataHolder.
     */
    public void load(ResourceManager ignored) {
        //Start clean every time this is called.
        machines.clear();
        problems.clear();
        definitions.clear();
        sourceByRegistryName.clear();
        variables.asMap().clear();

        //Read from the configured machinery directory, not from data packs.
        File directory = ModDataHolder.INSTANCE.getMachineryDirectory();
        // Discovery runs before the availability check. A missing directory yields empty lists, so
        // load continues with no machines and one recorded problem.
        Map<FileType, List<File>> discovered = discoverDirectory(directory);
        if (directory == null || !directory.isDirectory()) {
            problems.add("machinery directory is not available: " + directory + " (ModDataHolder.setup() creates it at common setup)");
        }

        //Variables before machines: a machine's parts reference them.
        loadVariables(discovered.get(FileType.VARIABLES));
        // Within each list the files are handled in sorted name order, so a later file with a
        // colliding token replaces an earlier one.
        loadMachines(discovered.get(FileType.MACHINE));

        MatcherGeometryCheck.verifyAndReport();

        //An element no variable resolves to is reported once here rather than as anonymous missing block states
        reportPatternResolvability();

        Modularmachinery.LOG.info("[MMCE] machine definitions loaded: {} (variables: {}) from {}",
                machines.size(), variables.size(), directory);
        Modularmachinery.LOG.info("[MMCE] discovered {} machine file(s) and {} variable file(s) under it",
                discovered.get(FileType.MACHINE).size(), discovered.get(FileType.VARIABLES).size());
        for (DynamicMachine machine : machines.values()) {
            // Bounds are inclusive, so each extent is max minus min plus one; for example minX -1
            // and maxX 1 give a width of 3.
            Modularmachinery.LOG.info("[MMCE]   {} — {} part(s), bounds {}x{}x{}",
                    machine.getRegistryName(),
                    machine.getPattern().size(),
                    machine.getPattern().getMaxX() - machine.getPattern().getMinX() + 1,
                    machine.getPattern().getMaxY() - machine.getPattern().getMinY() + 1,
                    machine.getPattern().getMaxZ() - machine.getPattern().getMinZ() + 1);
        }
        // The summary count is logged first, then one warning line per problem.
        if (!problems.isEmpty()) {
            Modularmachinery.LOG.warn("[MMCE] {} problem(s) while loading definitions:", problems.size());
            problems.forEach(p -> Modularmachinery.LOG.warn("[MMCE]   {}", p));
        }
        if (resolver.hasUnresolved()) {
            resolver.reportUnresolved();
        }
    }

    /**
     * The origin passed on is the file token with only ".json" stripped, so "blocks.var.json"
     * reports problems as "blocks.var". A file that is not valid JSON was already recorded by
     * readJson and is skipped.
     */
    private void loadVariables(List<File> files) {
        for (File file : files) {
            readJson(file).ifPresent(root -> readVariableFile(nameOf(file), root));
        }
    }

    /** Key = variable name, value = every element it covers. */
    private void readVariableFile(String origin, JsonObject root) {
        // Each top-level key is one variable. A value that is not an array is reported, and that
        // variable is skipped while the others continue.
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                problems.add(origin + ": variable '" + entry.getKey() + "' is not an array");
                continue;
            }
            JsonArray elements = entry.getValue().getAsJsonArray();
            List<String> expanded = new ArrayList<>(elements.size());
            // An entry that is an object, an array or JSON null makes getAsString throw. The whole
            // variable is then dropped instead of keeping a partial list; for example ["a",
            // {"b":1}] stores nothing.
            try {
                for (JsonElement element : elements) {
                    expanded.add(element.getAsString());
                }
            } catch (RuntimeException e) {
                problems.add(origin + ": variable '" + entry.getKey() + "' has an unusable entry: " + e);
                continue;
            }
            variables.put(entry.getKey(), expanded);
        }
    }

    /**
     * The source path is recorded only for machines that parsed, keyed by registry name, so a
     * later file reusing a registry name replaces the earlier path.
     */
    private void loadMachines(List<File> files) {
        for (File file : files) {
            //A file that is not valid JSON is skipped; one damaged definition should not take down the whole
            // directory.
            readJson(file).ifPresent(root -> {
                DynamicMachine machine = readMachineFile(nameOf(file), root);
                if (machine != null) {
                    sourceByRegistryName.put(machine.getRegistryName(), file.getPath());
                }
            });
        }
    }

    /**
     * Parses one machine file exactly as the loader does.
     */
    public Optional<DynamicMachine> parseMachineFile(File file) {
        // Goes through readMachineFile, so it also registers the machine, stores its definition
        // and records problems on this loader. Optional.map turns a null result, meaning a failed
        // machine, into an empty Optional.
        return readJson(file).map(root -> readMachineFile(nameOf(file), root));
    }

    /**
     * The name a machine file is read under: its file name without the {@code .json} extension.
     */
    public static String machineFileToken(File file) {
        // For example "boiler.json" gives "boiler", and "x.var.json" gives "x.var".
        return nameOf(file);
    }

    private DynamicMachine readMachineFile(String fname, JsonObject root) {
        try {
            //defaults: the file name for the registry name, the registry name for the localized name
            String registryName = getString(root, "registryname", fname);
            String localizedName = getString(root, "localizedname", registryName);

            MachinePattern pattern = new MachinePattern();
            // A missing or non-array parts entry is only recorded; the machine still loads with an
            // empty pattern.
            if (root.has("parts") && root.get("parts").isJsonArray()) {
                // Keyed by position, so a later part covering the same position replaces the
                // earlier Part. LinkedHashMap keeps the first insertion slot for a replaced key.
                Map<BlockPos, MachinePattern.Part> positions = new LinkedHashMap<>();
                for (JsonElement jP : root.getAsJsonArray("parts")) {
                    // A part that is not an object throws here, and the outer catch drops the
                    // whole machine.
                    JsonObject part = jP.getAsJsonObject();
                    String elements = readElements(part);
                    // Unlike in dynamic patterns, a part without elements is skipped alone and the
                    // rest of the machine still loads.
                    if (elements == null) {
                        problems.add(fname + ": a part has no usable 'elements'");
                        continue;
                    }

                    expandPart(positions, part, elements);

                    //Resolve every bound element now, so unresolvable ones are noticed at load time
                    for (String item : variables.resolve(elements)) {
                        resolver.resolve(item);
                    }
                }
                // Parts are added only after all expansion, so parts that cover the same position
                // are already collapsed to one.
                positions.values().forEach(pattern::addPart);
            } else {
                problems.add(fname + ": no 'parts' array");
            }

            // Built from the file token, not the registry name. Two files with the same token
            // share a key, and the later one wins.
            ResourceLocation resource = new ResourceLocation("modularmachinery", fname);
            DynamicMachine machine = new DynamicMachine(registryName, localizedName, pattern);

            // Each optional setting applies only when it is a JSON primitive; otherwise the
            // machine's own value stays.
            if (root.has("prefix") && root.get("prefix").isJsonPrimitive()) {
                machine.setPrefix(root.get("prefix").getAsString());
            }
            if (root.has("requires-blueprint") && root.get("requires-blueprint").isJsonPrimitive()) {
                machine.setRequiresBlueprint(root.get("requires-blueprint").getAsBoolean());
            }
            if (root.has("hide-components-when-formed") && root.get("hide-components-when-formed").isJsonPrimitive()) {
                machine.setHideComponentsWhenFormed(root.get("hide-components-when-formed").getAsBoolean());
            }
            if (root.has("parallelism") && root.get("parallelism").isJsonPrimitive()) {
                // A primitive that is not a number makes getAsInt throw, and the outer catch then
                // drops the whole machine.
                machine.setInternalParallelism(root.get("parallelism").getAsInt());
            }
            if (root.has("max-parallelism") && root.get("max-parallelism").isJsonPrimitive()) {
                machine.setMaxParallelism(root.get("max-parallelism").getAsInt());
            }
            if (root.has("parallelizable") && root.get("parallelizable").isJsonPrimitive()) {
                machine.setParallelizable(root.get("parallelizable").getAsBoolean());
            }

            if (root.has("failure-action") && root.get("failure-action").isJsonPrimitive()) {
                String actionId = root.get("failure-action").getAsString();
                RecipeFailureActions action = RecipeFailureActions.byName(actionId);
                machine.setFailureAction(action);
                //byName falls back to the default when the id is unknown; report it unless the default was asked for
                if (action == RecipeFailureActions.getDefaultAction() && !RecipeFailureActions.getDefaultAction().getName().equals(actionId)) {
                    problems.add(fname + ": unknown failure-action " + actionId + ", using " + RecipeFailureActions.getDefaultAction().getName());
                }
            }

            // There is no primitive check here, so an object or array value throws and the machine
            // is dropped.
            if (root.has("has-factory")) {
                machine.setHasFactory(root.get("has-factory").getAsBoolean());
            }

            if (root.has("color") && root.get("color").isJsonPrimitive()) {
                String hex = root.get("color").getAsString();
                try {
                    // For example "ff8800" gives 16746496. A value such as "#ff8800" fails and is
                    // only reported, and the machine keeps its color.
                    machine.setDefinedColor(Integer.parseInt(hex, 16));
                } catch (NumberFormatException e) {
                    problems.add(fname + ": color " + hex + " is not a hexadecimal number");
                }
            }

            if (root.has("modifiers") && root.get("modifiers").isJsonArray()) {
                List<ModifierReplacement> mods = new ArrayList<>();
                for (JsonElement element : root.getAsJsonArray("modifiers")) {
                    // Non-object entries are skipped without a problem entry.
                    if (!element.isJsonObject()) continue;
                    //allowed to throw: the surrounding catch drops this one machine instead of loading it
                    // with the modifier missing
                    mods.addAll(ModifierReplacement.deserializeAll(element.getAsJsonObject()));
                    // The cap is checked after each entry's whole batch has been added, so the
                    // list can exceed 65536 by up to one batch before this throws and drops the
                    // machine.
                    if (mods.size() > 65536) {
                        throw new JsonParseException("Too many modifier positions");
                    }
                }
                machine.setModifierReplacements(mods);
                //A target no application path reads scales nothing. Warned once here, where the file name is
                // in hand.
                String unknown = RecipeModifier.unmatchedTarget(machine.getModifiers());
                // A non-null result names one target that nothing reads. It is reported, but the
                // machine still loads.
                if (unknown != null) {
                    problems.add(fname + ": a modifier targets '" + unknown + "', which no application path in this port has; it will scale nothing "
                            + "(known targets: modularmachinery:duration, " + String.join(", ", RecipeModifier.REQUIREMENT_TARGETS) + ")");
                }
            }

            // Both readers record their own problems and skip bad entries. Only an exception they
            // let through drops the machine.
            readDynamicPatterns(fname, root, machine);
            readSmartInterfaceTypes(fname, root, machine);

            // The machine is registered only after every step above succeeded, so the machine and
            // its definition are always stored together.
            machines.put(resource, machine);
            //keyed by the file name; the registry name does not have to agree with it.
            definitions.put(fname, root.deepCopy());
            return machine;
        } catch (Exception e) {
            problems.add(fname + ": " + e);
            return null;
        }
    }

    /**
     * Returns empty and records the problem rather than throwing, also when the root is not a JSON object.
     */
    private Optional<JsonObject> readJson(File file) {
        // try-with-resources closes the reader on every path. The file is decoded as UTF-8.
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // getAsJsonObject throws for a root that is an array or a primitive, so such a file is
            // recorded under its full path like a syntax error.
            return Optional.of(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            problems.add(file.getPath() + ": " + e);
            return Optional.empty();
        }
    }

    /**
     * The file name with a trailing {@code .json} removed.
     */
    private static String nameOf(File file) {
        String name = file.getName();
        // Only one trailing ".json" is removed. A name without that ending, which parseMachineFile
        // can receive, comes back unchanged.
        return name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
    }

    /**
     * Returns the part's element expression, or null when none is usable: missing, JSON null, an
     * object, an empty array or an array with no primitives.
     */
    private static String readElements(JsonObject part) {
        if (!part.has("elements") || part.get("elements").isJsonNull()) return null;
        JsonElement el = part.get("elements");
        if (el.isJsonPrimitive()) {
            // Numbers and booleans come back as their text.
            return el.getAsString();
        }
        if (el.isJsonArray()) {
            //a list reduces to a comma-separated expression of its primitive entries
            JsonArray arr = el.getAsJsonArray();
            if (arr.isEmpty()) return null;
            List<String> alternatives = new ArrayList<>(arr.size());
            // Non-primitive entries are dropped silently; for example ["a", "b", {}] gives "a,b".
            for (JsonElement alt : arr) {
                if (alt.isJsonPrimitive()) {
                    alternatives.add(alt.getAsString());
                }
            }
            return alternatives.isEmpty() ? null : String.join(",", alternatives);
        }
        return null;
    }

    /**
     * Each entry needs an object with a non-empty "type". Without one, only that entry is skipped.
     */
    private void readSmartInterfaceTypes(String fname, JsonObject root, DynamicMachine machine) {
        if (!root.has("smart-interface-types") || !root.get("smart-interface-types").isJsonArray()) return;
        for (JsonElement jE : root.getAsJsonArray("smart-interface-types")) {
            if (!jE.isJsonObject()) {
                problems.add(fname + ": a smart-interface-type is not an object");
                continue;
            }
            JsonObject obj = jE.getAsJsonObject();
            String name = getString(obj, "type", null);
            if (name == null || name.isEmpty()) {
                problems.add(fname + ": a smart-interface-type has no name");
                continue;
            }
            // Defaults to 0 when absent. A non-numeric primitive throws, and readMachineFile's
            // catch drops the machine.
            float defaultValue = obj.has("default-value") && obj.get("default-value").isJsonPrimitive()
                    ? obj.get("default-value").getAsFloat() : 0F;
            SmartInterfaceType type = new SmartInterfaceType(name, defaultValue);
            if (obj.has("priority") && obj.get("priority").isJsonPrimitive()) {
                type.setPriority(obj.get("priority").getAsInt());
            }
            // The text fields each default to an empty string, and jei-tooltip-args defaults to 2.
            type.setHeaderInfo(getString(obj, "header-info", ""));
            type.setValueInfo(getString(obj, "value-info", ""));
            type.setFooterInfo(getString(obj, "footer-info", ""));
            type.setNotEqualMessage(getString(obj, "not-equal-message", ""));
            String jeiTooltip = getString(obj, "jei-tooltip", "");
            int jeiArgs = obj.has("jei-tooltip-args") && obj.get("jei-tooltip-args").isJsonPrimitive()
                    ? obj.get("jei-tooltip-args").getAsInt() : 2;
            type.setJeiTooltip(jeiTooltip, jeiArgs);
            machine.addSmartInterfaceType(type);
        }
    }

    /**
     * Each bad pattern is reported and skipped with continue, so the valid ones on the same
     * machine are still added.
     */
    private void readDynamicPatterns(String fname, JsonObject root, DynamicMachine machine) {
        if (!root.has("dynamic-patterns") || !root.get("dynamic-patterns").isJsonArray()) return;

        JsonArray dynamicPatterns = root.getAsJsonArray("dynamic-patterns");
        // An empty array is reported, which a missing key is not, and no pattern is added.
        if (dynamicPatterns.size() == 0) {
            problems.add(fname + ": dynamic-patterns is empty");
            return;
        }

        for (JsonElement jDP : dynamicPatterns) {
            if (!jDP.isJsonObject()) {
                problems.add(fname + ": a dynamic pattern is not an object");
                continue;
            }

            JsonObject jDPObj = jDP.getAsJsonObject();
            String name = getString(jDPObj, "name", null);
            if (name == null) {
                problems.add(fname + ": a dynamic pattern has no name");
                continue;
            }

            DynamicPattern dp = new DynamicPattern(name);
            if (jDPObj.has("faces") && jDPObj.get("faces").isJsonArray()) {
                JsonArray jFaces = jDPObj.getAsJsonArray("faces");
                for (JsonElement jFace : jFaces) {
                    // Names are lower-cased first, so "NORTH" and "north" are read the same. A
                    // non-primitive face throws and drops the machine.
                    Direction f = Direction.m_122402_(jFace.getAsString().toLowerCase(Locale.ROOT));
                    // A name that m_122402_ maps to null is reported and only that face is
                    // skipped; the pattern continues with its other faces.
                    if (f == null) {
                        problems.add(fname + ": dynamic pattern " + name + " has an unknown face " + jFace.getAsString());
                        continue;
                    }
                    dp.addFace(f);
                }
            } else {
                // A missing or non-array faces entry rejects the whole pattern.
                problems.add(fname + ": dynamic pattern " + name + " has no faces");
                continue;
            }

            if (!jDPObj.has("maxSize") || !jDPObj.get("maxSize").isJsonPrimitive()) {
                problems.add(fname + ": dynamic pattern " + name + " has no maxSize");
                continue;
            }
            dp.setMaxSize(jDPObj.get("maxSize").getAsInt());
            // minSize is optional, so without it the value DynamicPattern starts with is the one
            // compared below.
            if (jDPObj.has("minSize") && jDPObj.get("minSize").isJsonPrimitive()) {
                dp.setMinSize(jDPObj.get("minSize").getAsInt());
            }
            // For example minSize 3 with maxSize 2 is rejected.
            if (dp.getMinSize() > dp.getMaxSize()) {
                problems.add(fname + ": dynamic pattern " + name + " has minSize above maxSize");
                continue;
            }
            // parts is required. parts-end is optional, but once present it must be valid or the
            // whole pattern is rejected.
            if (!readDynamicParts(fname, jDPObj, "parts", dp.getPattern())) continue;
            if (jDPObj.has("parts-end")) {
                MachinePattern endPattern = new MachinePattern();
                if (!readDynamicParts(fname, jDPObj, "parts-end", endPattern)) continue;
                dp.setPatternEnd(endPattern);
            }
            if (jDPObj.has("structure-size-offset-start")) {
                // A non-object offset is reported but does not reject the pattern; it is added
                // without that offset.
                BlockPos start = readOffset(fname, jDPObj, "structure-size-offset-start");
                if (start != null) dp.setStructureSizeOffsetStart(start);
            }
            if (jDPObj.has("structure-size-offset")) {
                BlockPos end = readOffset(fname, jDPObj, "structure-size-offset");
                if (end != null) dp.setStructureSizeOffset(end);
            }
            machine.addDynamicPattern(dp);
        }
        // The count covers every dynamic pattern the machine holds, not only those added by this
        // call.
        Modularmachinery.LOG.info("[MMCE]   {} dynamic pattern(s) on {}", machine.getDynamicPatterns().size(), fname);
    }

    /**
     * Reads the parts array and applies them to the given pattern.
     */
    private boolean readDynamicParts(String fname, JsonObject jDPObj, String key, MachinePattern pattern) {
        // Returns false so the caller skips this dynamic pattern. A non-object part throws
        // instead, which drops the machine.
        if (!jDPObj.has(key) || !jDPObj.get(key).isJsonArray()) {
            problems.add(fname + ": dynamic pattern has no usable " + key);
            return false;
        }
        // a part without usable elements rejects the whole dynamic pattern, not just the part
        Map<BlockPos, MachinePattern.Part> partMap = new LinkedHashMap<>();
        for (JsonElement jP : jDPObj.getAsJsonArray(key)) {
            JsonObject jPO = jP.getAsJsonObject();
            String el = readElements(jPO);
            if (el == null) {
                problems.add(fname + ": a dynamic part has no usable elements");
                return false;
            }
            expandPart(partMap, jPO, el);
            for (String item : variables.resolve(el)) {
                resolver.resolve(item);
            }
        }
        // Parts reach the target pattern only on success, so a rejected pattern leaves it
        // untouched.
        partMap.values().forEach(pattern::addPart);
        return true;
    }

    /**
     * Positions already in the map are overwritten, so the cap counts distinct positions across
     * every part read into the same map. Exceeding it throws, and readMachineFile's catch drops
     * the machine.
     */
    private static void expandPart(Map<BlockPos, MachinePattern.Part> partMap, JsonObject part, String elements) {
        // Selector tags and required NBT are read once per part and shared by every position that
        // part expands to.
        String selectorTags = SelectorTags.read(part);
        StructureNbt requiredNbt = StructureNbt.read(part);
        for (BlockPos p : PatternCoordinates.expand(part)) {
            partMap.put(p, new MachinePattern.Part(p.m_123341_(), p.m_123342_(), p.m_123343_(), elements, selectorTags, requiredNbt));
            if (partMap.size() > 65536) {
                throw new JsonParseException("Pattern exceeds 65536 positions");
            }
        }
    }

    /**
     * The caller has already checked has(key), so get(key) is not null here.
     */
    private BlockPos readOffset(String fname, JsonObject jDPObj, String key) {
        if (!jDPObj.get(key).isJsonObject()) {
            problems.add(fname + ": " + key + " is not an object");
            return null;
        }
        JsonObject jO = jDPObj.getAsJsonObject(key);
        return new BlockPos(getInt(jO, "x"), getInt(jO, "y"), getInt(jO, "z"));
    }

    /**
     * Returns the fallback when the key is absent or holds JSON null. A value that is an object or
     * an array throws.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : fallback;
    }

    private static int getInt(JsonObject obj, String key) {
        return PatternCoordinates.scalar(obj, key);
    }

    /** Returns an empty Optional when no definition with the given location was loaded. */
    Optional<DynamicMachine> find(ResourceLocation id) {
        return Optional.ofNullable(machines.get(id));
    }

    /**
     * Logs, for every machine, how many of its pattern parts resolve to at least one block state. A part that
     * resolves to nothing can never be satisfied, so the machine cannot form; this only logs and never throws.
     */
    private void reportPatternResolvability() {
        for (DynamicMachine machine : machines.values()) {
            int total = machine.getPattern().size();
            int ok = 0;
            List<String> bad = new ArrayList<>();
            for (MachinePattern.Part part : machine.getPattern().getParts()) {
                //A part counts as resolvable if any of its bound elements resolves to a state
                boolean any = false;
                // The loop does not stop at the first match; any is set once some element
                // resolves.
                for (String element : variables.resolve(part.elements())) {
                    if (!resolver.resolveAccepted(element).isEmpty()) {
                        any = true;
                    }
                }
                if (any) {
                    ok++;
                } else if (bad.size() < 5) {
                    bad.add(part.elements());
                }
            }
            if (ok == total) {
                Modularmachinery.LOG.info("[MMCE]   {} — all {} part(s) resolvable, machine is buildable", machine.getRegistryName(), total);
            } else {
                // For example, 10 parts of which 8 resolve are logged as "only 8/10".
                Modularmachinery.LOG.warn("[MMCE]   {} — only {}/{} part(s) resolvable; this machine cannot form until fixed (e.g. {})",
                        machine.getRegistryName(), ok, total, String.join(", ", bad));
            }
        }
    }

    /**
     * Places an accepted state at every pattern position that is not yet satisfied and returns the number of
     * positions placed. States are rotated to the given facing.
     */
    public int fillMissing(ServerLevel level, BlockPos controllerPos, Direction rotation, DynamicMachine machine) {
        // Returns 0 for a null machine. Otherwise the count covers only positions where a state
        // was set.
        if (machine == null) return 0;
        int placed = 0;
        for (MachinePattern.Part part : machine.getPattern().getParts()) {
            // Each part's offset is turned into a world position from the controller position and
            // the rotation.
            BlockPos pos = StructureMatcher.toWorldOffset(controllerPos, rotation, part.x(), part.y(), part.z());
            BlockState current = level.m_8055_(pos);
            // A position is left alone only when its current state matches an accepted state under
            // this rotation and its NBT also matches.
            if (StructureMatcher.matchesAny(current, StructureMatcher.acceptedStates(part, variables, resolver, machine.getModifierReplacements()), rotation)
                    && StructureMatcher.matchesPartNbt(level, pos, part)) {
                continue;
            }

            // Elements are tried in order. A part where no element resolves is skipped silently
            // and is not counted.
            for (String element : variables.resolve(part.elements())) {
                //the first element with any accepted state is used
                Collection<BlockState> accepted = resolver.resolveAccepted(element);
                if (accepted.isEmpty()) continue;
                //Prefer the block's default state among the accepted ones
                BlockState state = accepted.iterator().next();
                for (BlockState alt : accepted) {
                    if (alt.equals(alt.m_60734_().m_49966_())) {
                        state = alt;
                        break;
                    }
                }
                // The choice is made among unrotated states, and rotation is applied only to the
                // chosen one.
                state = StructureMatcher.rotateState(state, rotation);
                level.m_7731_(pos, state, 3);
                // The preview NBT is applied only if a block entity exists at the position after
                // the state was set.
                if (part.previewNbt() != null) {
                    BlockEntity blockEntity = level.m_7702_(pos);
                    if (blockEntity != null) {
                        blockEntity.m_142466_(part.previewNbt());
                        blockEntity.m_6596_();
                    }
                }
                placed++;
                // Stops after the first placed element, so each part places at most one state.
                break;
            }
        }
        return placed;
    }

    /**
     * A linear search by registry name, not by resource key. When two machines share a registry
     * name, the first in load order is returned.
     */
    public DynamicMachine findByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (DynamicMachine machine : machines.values()) {
            if (name.equals(machine.getRegistryName())) return machine;
        }
        return null;
    }

    public Collection<DynamicMachine> all() {
        // A read-only view rather than a copy, so it reflects machines added later or cleared by a
        // later load.
        return Collections.unmodifiableCollection(machines.values());
    }
}
