/*
 * Holds one machine definition as loaded: a fixed name and pattern, plus collections and settings
 * that loaders fill in after construction through the setters and add methods. The getters hand
 * out the live collections, so a caller that changes one changes the machine itself. The
 * core-thread data lives in three maps keyed by thread name, and the add and remove methods always
 * update all three together to keep them in step.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.modifier.MultiBlockModifierReplacement;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.util.SmartInterfaceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One loaded machine definition: its pattern, dynamic patterns, modifiers, parallel and factory
 * limits, failure action, colour, core-thread presets and smart-interface types. The config
 * defaults are resolved when the machine is built, so later copies keep them.
 */
public class DynamicMachine {
    /**
     * Fixed at construction. A blueprint stores it as the path of its resource location, and it
     * also sits inside the translation key.
     */
    private final String registryName;
    private final String localizedName;
    private final MachinePattern pattern;
    /**
     * Keyed by pattern name. Adding a pattern whose name is already present replaces the old one
     * but keeps its original place in iteration order.
     */
    private final Map<String, DynamicPattern> dynamicPatterns = new LinkedHashMap<>();
    /**
     * Not final because setModifierReplacements swaps the whole list. It is never null, so
     * getModifiers can iterate it without a check.
     */
    private List<ModifierReplacement> modifierReplacements = new ArrayList<>();
    private final List<MultiBlockModifierReplacement> multiBlockModifierReplacements = new ArrayList<>();
    private final Map<String, SmartInterfaceType> smartInterfaceTypes = new LinkedHashMap<>();
    private final Map<String, List<String>> coreThreadPresets = new LinkedHashMap<>();
    private final Map<String, Map<String, RecipeModifier>> coreThreadPermanentModifiers = new LinkedHashMap<>();
    private final Map<String, Map<String, RecipeModifier>> coreThreadSemiPermanentModifiers = new LinkedHashMap<>();
    private String prefix = "";
    /**
     * Only the low 24 bits of the configured colour are kept; for example, 0xFF336699 becomes
     * 0x336699, dropping the top byte.
     */
    private int definedColor = Config.machineColor() & 0xFFFFFF;
    private boolean requiresBlueprint = false;
    private boolean hideComponentsWhenFormed = false;
    private int internalParallelism = 0;
    private int maxParallelism = Config.maxMachineParallelism();
    private boolean parallelizable = Config.machineParallelizeEnabledByDefault();
    private RecipeFailureActions failureAction = RecipeFailureActions.getDefaultAction();
    private boolean hasFactory = false;
    private int maxThreads = Config.defaultFactoryMaxThreads();

    public DynamicMachine(String registryName, String localizedName, MachinePattern pattern) {
        this.registryName = registryName;
        this.localizedName = localizedName;
        this.pattern = pattern;
    }

    public String getRegistryName() { return registryName; }
    public String getLocalizedName() { return localizedName; }

    public String getTranslationKey() {
        // For registry name "press" this yields machine.modularmachinery.press.name.
        return "machine.modularmachinery." + registryName + ".name";
    }

    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public int getDefinedColor() { return definedColor; }
    public void setDefinedColor(int color) { this.definedColor = color; }
    public MachinePattern getPattern() { return pattern; }
    public Map<String, DynamicPattern> getDynamicPatterns() { return dynamicPatterns; }

    public void addDynamicPattern(DynamicPattern dynamicPattern) {
        dynamicPatterns.put(dynamicPattern.getName(), dynamicPattern);
    }

    public List<ModifierReplacement> getModifierReplacements() { return modifierReplacements; }

    public void setModifierReplacements(List<ModifierReplacement> replacements) {
        // Keeps the caller's list itself rather than a copy, so later changes by the caller show
        // through. Null becomes a fresh empty list.
        this.modifierReplacements = replacements == null ? new ArrayList<>() : replacements;
    }

    /** Every modifier of every single-block replacement. */
    public Iterable<RecipeModifier> getModifiers() {
        // Returns a new list on each call, ordered by replacement and then by each replacement's
        // own modifier order. Changing the result does not touch the machine.
        List<RecipeModifier> all = new ArrayList<>();
        modifierReplacements.forEach(r -> all.addAll(r.getModifiers()));
        return all;
    }

    public List<MultiBlockModifierReplacement> getMultiBlockModifierReplacements() { return multiBlockModifierReplacements; }

    public void addMultiBlockModifierReplacement(MultiBlockModifierReplacement replacement) {
        multiBlockModifierReplacements.add(replacement);
    }

    public boolean isRequiresBlueprint() { return requiresBlueprint; }
    public void setRequiresBlueprint(boolean requiresBlueprint) { this.requiresBlueprint = requiresBlueprint; }
    public boolean isHideComponentsWhenFormed() { return hideComponentsWhenFormed; }
    public void setHideComponentsWhenFormed(boolean hide) { this.hideComponentsWhenFormed = hide; }
    public int getInternalParallelism() { return internalParallelism; }
    public void setInternalParallelism(int parallelism) { this.internalParallelism = parallelism; }
    public int getMaxParallelism() { return maxParallelism; }
    public void setMaxParallelism(int maxParallelism) { this.maxParallelism = maxParallelism; }
    public boolean isParallelizable() { return parallelizable; }
    public void setParallelizable(boolean parallelizable) { this.parallelizable = parallelizable; }
    public RecipeFailureActions getFailureAction() { return failureAction; }

    public void setFailureAction(RecipeFailureActions action) {
        this.failureAction = action == null ? RecipeFailureActions.getDefaultAction() : action;
    }

    public boolean isHasFactory() { return hasFactory; }
    public void setHasFactory(boolean hasFactory) { this.hasFactory = hasFactory; }
    public int getMaxThreads() { return maxThreads; }
    public void setMaxThreads(int maxThreads) { this.maxThreads = maxThreads; }

    /** Thread name to the recipe names it runs, in insertion order; names are case-sensitive. */
    public Map<String, List<String>> getCoreThreadPresets() { return coreThreadPresets; }
    public Map<String, Map<String, RecipeModifier>> getCoreThreadPermanentModifiers() { return coreThreadPermanentModifiers; }
    public Map<String, Map<String, RecipeModifier>> getCoreThreadSemiPermanentModifiers() { return coreThreadSemiPermanentModifiers; }

    public void addCoreThreadPreset(String thread, List<String> recipeNames) {
        // Delegates with no modifiers; the overload copies the empty maps into mutable ones.
        addCoreThreadPreset(thread, recipeNames, Map.of(), Map.of());
    }

    /** Adds or replaces a core thread with its recipes and its permanent / semi-permanent modifiers. */
    public void addCoreThreadPreset(String thread, List<String> recipeNames,
                                    Map<String, RecipeModifier> permanent, Map<String, RecipeModifier> semiPermanent) {
        // Copies all three arguments, so the caller's list and maps can change later without
        // affecting the machine. None of them may be null, since the copy constructors would
        // throw. Reusing a thread name replaces its recipes and both modifier maps together.
        coreThreadPresets.put(thread, new ArrayList<>(recipeNames));
        coreThreadPermanentModifiers.put(thread, new LinkedHashMap<>(permanent));
        coreThreadSemiPermanentModifiers.put(thread, new LinkedHashMap<>(semiPermanent));
    }

    public void removeCoreThreadPreset(String thread) {
        // Removes the thread from all three maps so they stay in step; an unknown name changes
        // nothing.
        coreThreadPresets.remove(thread);
        coreThreadPermanentModifiers.remove(thread);
        coreThreadSemiPermanentModifiers.remove(thread);
    }

    public void addSmartInterfaceType(SmartInterfaceType type) {
        // Keyed by the type's own name, so a second type with the same name replaces the first.
        smartInterfaceTypes.put(type.getType(), type);
    }

    public SmartInterfaceType getSmartInterfaceType(String type) { return smartInterfaceTypes.get(type); }
    public Map<String, SmartInterfaceType> getSmartInterfaceTypes() { return smartInterfaceTypes; }
    public boolean hasSmartInterfaceType(String type) { return smartInterfaceTypes.containsKey(type); }
    public boolean smartInterfaceTypesIsEmpty() { return smartInterfaceTypes.isEmpty(); }

    public Optional<SmartInterfaceType> getFirstSmartInterfaceType() {
        // Returns the type added first, by insertion order, or an empty Optional when the machine
        // has none.
        return smartInterfaceTypes.values().stream().findFirst();
    }

    /** The types whose names are not in {@code taken}. */
    public Map<String, SmartInterfaceType> getFilteredType(Set<String> taken) {
        // Builds a new map in insertion order and leaves the machine's map untouched; for example,
        // types a, b and c with taken = {b} give a and c.
        Map<String, SmartInterfaceType> free = new LinkedHashMap<>();
        smartInterfaceTypes.forEach((name, type) -> {
            if (!taken.contains(name)) free.put(name, type);
        });
        return free;
    }
}
