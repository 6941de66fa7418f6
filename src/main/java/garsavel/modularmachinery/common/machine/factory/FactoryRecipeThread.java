/*
 * Tracks one recipe lane of a factory controller: a preset filter that decides which recipes the
 * lane may take, plus the state of the craft it is running. A craft starts with beginRecipe, moves
 * forward and back with advanceRecipe and rewindRecipeTick, and ends with finishRecipe, which
 * resets per-craft state, drops semi-permanent modifiers and asks the owning factory for an
 * immediate recipe search. The active craft is identified by its name, while the matched
 * MachineRecipe is bound separately through setRecipe and never written to NBT. serialize and
 * deserialize round-trip everything else through a CompoundTag, leaving out empty or default
 * parts.
 */
package garsavel.modularmachinery.common.machine.factory;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * One recipe lane inside a {@link TileFactoryController}. A lane carries an optional preset
 * (thread name and accepted recipe set), the active recipe and its progress, the per-craft
 * parallelism, modifiers, triggered requirements, catalysts and the isolation-group key.
 */
public class FactoryRecipeThread {

    public static final int IDLE_TIME_OUT = 200;

    /**
     * May be null; finishRecipe checks for null before it asks for a recipe search.
     */
    private final TileFactoryController factory;
    /**
     * Empty means no preset; configurePreset maps null to empty, so isPresetThread and serialize
     * can call isEmpty without a null check.
     */
    private String threadName = "";
    /**
     * Registry names this lane accepts; empty accepts any recipe that passes the thread-name
     * check. Blank names are dropped both when configuring and when loading.
     */
    private final Set<String> recipeSet = new LinkedHashSet<>();

    /**
     * Non-null exactly while a craft is active; hasActiveRecipe, isIdle and serialize all test
     * this field, not the bound recipe object.
     */
    private String recipeName;
    /**
     * advanceRecipe and rewindRecipeTick keep ticks within 0..duration; duration is at least 1
     * after beginRecipe and 0 after finishRecipe.
     */
    private int ticks;
    private int duration;
    /**
     * beginRecipe sets both parallelism fields to the same clamped value, and finishRecipe resets
     * both to 1.
     */
    private int parallelism = 1;
    private int maxParallelism = 1;
    /**
     * Only beginRecipe resets this counter; finishRecipe leaves it as it is.
     */
    private int idleTime;
    /**
     * A non-null reason marks an active craft as stalled, so isWorking returns false.
     */
    private String blockedReason;
    /**
     * Requirement indices; beginRecipe and finishRecipe both clear them.
     */
    private final Set<Integer> triggeredRequirements = new HashSet<>();
    /**
     * Written to NBT only while a craft is active.
     */
    private String isolationGroupKey;
    private final Set<Integer> activeCatalystRequirements = new LinkedHashSet<>();

    /**
     * Permanent modifiers survive finishRecipe, while semi-permanent ones are cleared there. Both
     * maps keep insertion order, and re-adding an existing key replaces its value.
     */
    private final Map<String, RecipeModifier> permanentModifiers = new LinkedHashMap<>();
    private final Map<String, RecipeModifier> semiPermanentModifiers = new LinkedHashMap<>();

    //Matched recipe bound for the active craft (not serialized)
    private MachineRecipe recipe;

    public FactoryRecipeThread(TileFactoryController factory) {
        this.factory = factory;
    }

    /**
     * Passing empty maps means this form also clears every modifier the lane had.
     */
    public void configurePreset(String threadName, Collection<String> recipes) {
        configurePreset(threadName, recipes, Map.of(), Map.of());
    }

    public void configurePreset(String threadName,
                                Collection<String> recipes,
                                Map<String, RecipeModifier> permanentModifiers,
                                Map<String, RecipeModifier> semiPermanentModifiers) {
        this.threadName = threadName == null ? "" : threadName;
        // Replaces the preset rather than merging it.
        this.recipeSet.clear();
        if (recipes != null) {
            for (String recipe : recipes) {
                if (recipe != null && !recipe.isBlank()) {
                    this.recipeSet.add(recipe);
                }
            }
        }
        // Routing through the add methods drops null or empty keys and null modifiers.
        this.permanentModifiers.clear();
        this.semiPermanentModifiers.clear();
        if (permanentModifiers != null) {
            permanentModifiers.forEach(this::addPermanentModifier);
        }
        if (semiPermanentModifiers != null) {
            semiPermanentModifiers.forEach(this::addSemiPermanentModifier);
        }
    }

    public String getThreadName() {
        return this.threadName;
    }

    public Set<String> getRecipeSet() {
        // A read-only view, so it reflects later changes to the set.
        return Collections.unmodifiableSet(this.recipeSet);
    }

    public boolean isPresetThread() {
        return !this.threadName.isEmpty();
    }

    public boolean acceptsRecipe(MachineRecipe candidate) {
        // The recipe must pass its own thread-name check first. After that, with the set {a, b},
        // recipe a is accepted and c is rejected, while an empty set accepts both.
        if (candidate == null || !candidate.matchesThreadName(this.threadName)) {
            return false;
        }
        return this.recipeSet.isEmpty() || this.recipeSet.contains(candidate.registryName());
    }

    public MachineRecipe getRecipe() {
        return this.recipe;
    }

    public void setRecipe(MachineRecipe recipe) {
        // Binding is allowed when the lane is idle, when clearing with null, or when the registry
        // name matches the active name, so a lane loaded from NBT can be rebound under its saved
        // name.
        if (this.hasActiveRecipe() && recipe != null && !this.recipeName.equals(recipe.registryName())) {
            throw new IllegalStateException("An active factory thread cannot bind a different recipe");
        }
        this.recipe = recipe;
    }

    public TileFactoryController getFactory() {
        return this.factory;
    }

    public boolean hasActiveRecipe() {
        return this.recipeName != null;
    }

    public String getRecipeName() {
        return this.recipeName;
    }

    public int getRecipeTicks() {
        return this.ticks;
    }

    public int getRecipeDuration() {
        return this.duration;
    }

    public int getParallelism() {
        return this.parallelism;
    }

    public int getMaxParallelism() {
        return this.maxParallelism;
    }

    public String getIsolationGroupKey() {
        return this.isolationGroupKey;
    }

    public void setIsolationGroupKey(String key) {
        this.isolationGroupKey = key;
    }

    public Set<Integer> getActiveCatalystRequirements() {
        // Returns an immutable snapshot, so callers cannot change the lane through it.
        return Set.copyOf(this.activeCatalystRequirements);
    }

    /**
     * Replaces the contents; null just clears them.
     */
    public void setActiveCatalystRequirements(Set<Integer> values) {
        this.activeCatalystRequirements.clear();
        if (values != null) {
            this.activeCatalystRequirements.addAll(values);
        }
    }

    /** Start a recipe on this lane, resetting progress and the per-craft state. */
    public void beginRecipe(String recipeName, int duration, int parallelism) {
        // A craft must be finished or abandoned before a new one begins.
        if (this.hasActiveRecipe()) {
            throw new IllegalStateException("A factory thread already has an active recipe");
        }
        this.recipeName = recipeName;
        // beginRecipe("x", 0, 0) gives duration 1 and parallelism 1, so progress ratios never
        // divide by zero. Modifiers are left untouched, so semi-permanent modifiers added before
        // this call apply to the craft.
        this.duration = Math.max(1, duration);
        this.ticks = 0;
        this.parallelism = Math.max(1, parallelism);
        this.maxParallelism = Math.max(1, parallelism);
        this.triggeredRequirements.clear();
        this.activeCatalystRequirements.clear();
        this.isolationGroupKey = null;
        this.blockedReason = null;
        this.idleTime = 0;
    }

    public void advanceRecipe() {
        // Stops at duration, so extra calls on a full craft leave ticks unchanged.
        if (this.ticks < this.duration) {
            this.ticks++;
        }
    }

    /** Return one already-accrued progress tick to the lane. */
    public void rewindRecipeTick() {
        // Floors at zero.
        if (this.ticks > 0) {
            this.ticks--;
        }
    }

    /** Clear accrued progress while retaining the active recipe context. */
    public void resetRecipeProgress() {
        this.ticks = 0;
    }

    /** Clear the active recipe binding and all per-craft state, returning the lane to idle. */
    public void finishRecipe() {
        // Read before clearing so the search request only fires when a craft was actually
        // released; calling this on an idle lane sends no request.
        boolean releasedRecipe = this.hasActiveRecipe();
        this.recipeName = null;
        this.recipe = null;
        this.ticks = 0;
        this.duration = 0;
        this.parallelism = 1;
        this.maxParallelism = 1;
        this.blockedReason = null;
        this.triggeredRequirements.clear();
        this.activeCatalystRequirements.clear();
        this.isolationGroupKey = null;
        // Semi-permanent modifiers last one craft, while permanent ones stay.
        this.semiPermanentModifiers.clear();
        if (releasedRecipe && this.factory != null) {
            this.factory.requestImmediateRecipeSearch();
        }
    }

    /** Forfeit the active craft's progress. */
    public void abandonRecipe() {
        // Same path as finishRecipe, so abandoning also triggers a recipe search.
        this.finishRecipe();
    }

    public boolean isWorking() {
        return this.hasActiveRecipe() && this.blockedReason == null;
    }

    public boolean isIdle() {
        return !this.hasActiveRecipe();
    }

    public int getIdleTime() {
        return this.idleTime;
    }

    public void countIdleTick() {
        // Grows each call until beginRecipe resets it.
        this.idleTime++;
    }

    public String getBlockedReason() {
        return this.blockedReason;
    }

    public void setBlockedReason(String reason) {
        this.blockedReason = reason;
    }

    public void clearBlockedReason() {
        this.blockedReason = null;
    }

    public Map<String, RecipeModifier> getPermanentModifiers() {
        return Collections.unmodifiableMap(this.permanentModifiers);
    }

    public Map<String, RecipeModifier> getSemiPermanentModifiers() {
        return Collections.unmodifiableMap(this.semiPermanentModifiers);
    }

    public void addPermanentModifier(String key, RecipeModifier modifier) {
        // Invalid input is ignored. Re-adding a key keeps its original position in iteration
        // order.
        if (key != null && !key.isEmpty() && modifier != null) {
            this.permanentModifiers.put(key, modifier);
        }
    }

    public void removePermanentModifier(String key) {
        if (key != null) {
            this.permanentModifiers.remove(key);
        }
    }

    public void addSemiPermanentModifier(String key, RecipeModifier modifier) {
        if (key != null && !key.isEmpty() && modifier != null) {
            this.semiPermanentModifiers.put(key, modifier);
        }
    }

    public void removeSemiPermanentModifier(String key) {
        if (key != null) {
            this.semiPermanentModifiers.remove(key);
        }
    }

    public void clearSemiPermanentModifiers() {
        this.semiPermanentModifiers.clear();
    }

    public boolean hasTriggeredRequirement(int index) {
        return this.triggeredRequirements.contains(index);
    }

    public void markTriggeredRequirement(int index) {
        this.triggeredRequirements.add(index);
    }

    /** The modifiers a craft on this lane runs with: semi-permanent, then permanent. */
    public List<RecipeModifier> activeModifiers() {
        // Builds a fresh mutable list on each call, semi-permanent first, in insertion order
        // within each map.
        List<RecipeModifier> modifiers = new ArrayList<>(this.semiPermanentModifiers.values());
        modifiers.addAll(this.permanentModifiers.values());
        return modifiers;
    }

    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        // Empty or default parts are omitted; deserialize reads an absent key as the default.
        if (!this.threadName.isEmpty()) {
            tag.m_128359_("threadName", this.threadName);
        }
        if (!this.recipeSet.isEmpty()) {
            ListTag recipes = new ListTag();
            for (String name : this.recipeSet) {
                recipes.add(StringTag.m_129297_(name));
            }
            tag.m_128365_("recipeSet", recipes);
        }
        // Per-craft numbers are written only while a craft is active.
        if (this.recipeName != null) {
            tag.m_128359_("recipeName", this.recipeName);
            tag.m_128405_("ticks", this.ticks);
            tag.m_128405_("duration", this.duration);
            tag.m_128405_("parallelism", this.parallelism);
            tag.m_128405_("maxParallelism", this.maxParallelism);
            if (this.isolationGroupKey != null) {
                tag.m_128359_("isolationGroupKey", this.isolationGroupKey);
            }
        }
        // Always written, so deserialize can treat a zero idleTime with no other state as a blank
        // lane.
        tag.m_128405_("idleTime", this.idleTime);
        if (this.blockedReason != null) {
            tag.m_128359_("blockedReason", this.blockedReason);
        }
        // Order in these arrays carries no meaning; on load they are added back into sets.
        if (!this.triggeredRequirements.isEmpty()) {
            tag.m_128385_("triggeredRequirements", this.triggeredRequirements.stream()
                    .mapToInt(Integer::intValue)
                    .toArray());
        }
        if (!this.activeCatalystRequirements.isEmpty()) {
            tag.m_128385_("activeCatalysts", this.activeCatalystRequirements.stream()
                    .mapToInt(Integer::intValue)
                    .toArray());
        }
        writeModifiers(tag, "permanentModifiers", this.permanentModifiers);
        writeModifiers(tag, "semiPermanentModifiers", this.semiPermanentModifiers);
        return tag;
    }

    private static void writeModifiers(CompoundTag tag, String key, Map<String, RecipeModifier> modifiers) {
        // An empty map writes no key at all.
        if (modifiers.isEmpty()) {
            return;
        }
        ListTag list = new ListTag();
        modifiers.forEach((name, modifier) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("key", name);
            entry.m_128365_("modifier", modifier.serialize());
            list.add(entry);
        });
        tag.m_128365_(key, list);
    }

    //NBT tag types: 8 string, 9 list, 10 compound, 11 int array
    public static FactoryRecipeThread deserialize(CompoundTag tag, TileFactoryController factory) {
        // Callers must handle a null result. Modifiers, triggered requirements and catalysts do
        // not count in the blank check below, so a tag holding only those also returns null.
        if (tag == null) {
            return null;
        }
        boolean hasRecipe = tag.m_128441_("recipeName");
        boolean hasReason = tag.m_128441_("blockedReason");
        boolean hasPreset = tag.m_128441_("threadName") || tag.m_128425_("recipeSet", 9);
        if (!hasRecipe && !hasReason && !hasPreset && tag.m_128451_("idleTime") == 0) {
            return null;
        }
        FactoryRecipeThread thread = new FactoryRecipeThread(factory);
        if (tag.m_128441_("threadName")) {
            thread.threadName = tag.m_128461_("threadName");
        }
        if (tag.m_128425_("recipeSet", 9)) {
            // The list is read with string elements.
            ListTag recipes = tag.m_128437_("recipeSet", 8);
            for (int i = 0; i < recipes.size(); i++) {
                String name = recipes.m_128778_(i);
                // Same blank filter as configurePreset.
                if (!name.isBlank()) {
                    thread.recipeSet.add(name);
                }
            }
        }
        thread.idleTime = tag.m_128451_("idleTime");
        if (hasReason) {
            thread.blockedReason = tag.m_128461_("blockedReason");
        }
        if (tag.m_128425_("triggeredRequirements", 11)) {
            for (int index : tag.m_128465_("triggeredRequirements")) {
                thread.triggeredRequirements.add(index);
            }
        }
        if (tag.m_128425_("activeCatalysts", 11)) {
            for (int index : tag.m_128465_("activeCatalysts")) {
                thread.activeCatalystRequirements.add(index);
            }
        }
        // Unlike beginRecipe, ticks and duration are taken as stored, and only the parallelism
        // values are clamped to at least 1. The recipe object stays null until setRecipe binds it.
        if (hasRecipe) {
            thread.recipeName = tag.m_128461_("recipeName");
            thread.ticks = tag.m_128451_("ticks");
            thread.duration = tag.m_128451_("duration");
            thread.parallelism = Math.max(1, tag.m_128451_("parallelism"));
            thread.maxParallelism = Math.max(1, tag.m_128451_("maxParallelism"));
            thread.isolationGroupKey = tag.m_128441_("isolationGroupKey") ? tag.m_128461_("isolationGroupKey") : null;
        }
        readModifiers(tag, "permanentModifiers", thread.permanentModifiers);
        readModifiers(tag, "semiPermanentModifiers", thread.semiPermanentModifiers);
        return thread;
    }

    private static void readModifiers(CompoundTag tag, String key, Map<String, RecipeModifier> target) {
        // Each entry is read as a compound holding a key and a serialized modifier.
        if (!tag.m_128425_(key, 9)) {
            return;
        }
        ListTag list = tag.m_128437_(key, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            RecipeModifier modifier = RecipeModifier.deserialize(entry.m_128469_("modifier"));
            // Entries that lack a key or whose modifier fails to load are skipped; a repeated key
            // overwrites the earlier entry.
            if (modifier != null && entry.m_128441_("key")) {
                target.put(entry.m_128461_("key"), modifier);
            }
        }
    }
}
