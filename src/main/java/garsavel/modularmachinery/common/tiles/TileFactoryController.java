/*
 * Runs a factory machine with several recipe threads: named preset threads built from a map, and
 * dynamic threads made on demand up to maxThreads. Recipe searching is throttled by a local tick
 * count and a retry back-off. countFactoryTick advances time, isRecipeSearchDue gates a search,
 * recordRecipeSearchResult schedules the next one, and changes of form, name or recipe revision
 * reset the schedule. claimThreadFor hands a recipe to a thread, trying preset threads first. The
 * base status getters forward to the first thread with an active recipe.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.machine.factory.FactoryControllerFamily;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A controller variant that runs multiple recipe threads simultaneously.
 */
public class TileFactoryController extends TileController {

    /**
     * Holds preset and dynamic threads together in insertion order; isPresetThread tells them
     * apart.
     */
    private final List<FactoryRecipeThread> recipeThreads = new ArrayList<>();
    /**
     * Advanced only by countFactoryTick and never saved; the search schedule and the idle cleanup
     * cadence are measured against it.
     */
    private long ticksExisted;
    private int maxThreads; // limits how many dynamic threads can be spawned at runtime
    /**
     * Total parallelism budget shared by all threads; setFactoryCeiling keeps it at 1 or more.
     */
    private int machineParallelism = 1;
    private int recipeSearchRetryCounter;
    private long nextRecipeSearchTick;
    private boolean searchRecipeImmediately = true;
    /**
     * Starts at -1, so the first refreshRecipeSearchRevision call with any other revision resets
     * the search state.
     */
    private long recipeDefinitionRevision = -1L;

    public TileFactoryController(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.FACTORY_CONTROLLER, pos, state);
    }

    public void countFactoryTick() {
        ticksExisted++;
    }

    /**
     * Back-off in ticks, growing with the retry counter. With no preset threads it is 20 plus 5
     * per retry, capped at 100, so 3 retries give 35.
     */
    public int currentRecipeSearchDelay() {
        int presetThreads = 0;
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.isPresetThread()) {
                presetThreads++;
            }
        }

        if (presetThreads == 0) {
            return Math.min(20 + this.recipeSearchRetryCounter * 5, 100);
        }

        // Integer division: 3 presets give a step of 3, so 3 retries give 29. Ten or more presets
        // give a step of 1, and with the counter capped at 130 this reaches exactly the 150 cap.
        int weight = Math.max(10 / presetThreads, 1);
        return Math.min(20 + this.recipeSearchRetryCounter * weight, 150);
    }

    public boolean isRecipeSearchDue() {
        return this.searchRecipeImmediately || this.ticksExisted >= this.nextRecipeSearchTick;
    }

    public void recordRecipeSearchResult(boolean foundRecipe) {
        this.searchRecipeImmediately = false;
        // A hit schedules the next search for the very next tick and clears the back-off.
        if (foundRecipe) {
            this.recipeSearchRetryCounter = 0;
            this.nextRecipeSearchTick = this.ticksExisted + 1;
            return;
        }

        this.recipeSearchRetryCounter = Math.min(this.recipeSearchRetryCounter + 1, 130);
        // The counter is raised first, so even the first miss waits a full step, e.g. 25 ticks
        // with no presets.
        this.nextRecipeSearchTick = this.ticksExisted + currentRecipeSearchDelay();
    }

    public void requestImmediateRecipeSearch() {
        this.searchRecipeImmediately = true;
    }

    public void resetRecipeSearchState() {
        this.recipeSearchRetryCounter = 0;
        // Setting the next tick to now and raising the flag makes isRecipeSearchDue true at once.
        this.nextRecipeSearchTick = this.ticksExisted;
        this.searchRecipeImmediately = true;
    }

    public int getRecipeSearchRetryCounter() {
        return this.recipeSearchRetryCounter;
    }

    public void refreshRecipeSearchRevision(long revision) {
        if (this.recipeDefinitionRevision != revision) {
            this.recipeDefinitionRevision = revision;
            resetRecipeSearchState();
        }
    }

    public void setFactoryCeiling(int maxThreads, int machineParallelism) {
        // Negative inputs become 0 threads and parallelism is floored at 1.
        this.maxThreads = Math.max(0, maxThreads);
        this.machineParallelism = Math.max(1, machineParallelism);
    }

    public void cleanIdleThreads() {
        // Only dynamic threads idle for at least 200 are dropped, and this is checked once every
        // 20 ticks; preset threads are never removed here.
        if (this.ticksExisted % 20 != 0) return; //don't need to check every tick
        this.recipeThreads.removeIf(t -> !t.isPresetThread() && t.isIdle() && t.getIdleTime() >= 200);
    }

    /**
     * True when a preset thread is idle; otherwise true only if a dynamic slot is available.
     */
    public boolean hasIdleThread() {
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.isPresetThread() && thread.isIdle()) {
                return true;
            }
        }

        return hasIdleDynamicThread();
    }

    private boolean hasIdleDynamicThread() {
        int dynamicThreads = 0;
        int activeDynamicThreads = 0;

        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.isPresetThread()) {
                continue;
            }

            dynamicThreads++;
            if (thread.hasActiveRecipe()) {
                activeDynamicThreads++;
            }
        }

        // A slot exists when fewer than maxThreads dynamic threads are active and either another
        // may be created or one is not active. E.g. maxThreads 2 with two active dynamic threads
        // gives false; maxThreads 0 always gives false.
        return activeDynamicThreads < this.maxThreads && (dynamicThreads < this.maxThreads || activeDynamicThreads < dynamicThreads);
    }

    /**
     * Returns a dynamic idle thread, or creates one if under the configured maximum.
     * Returns {@code null} if all allowed dynamic threads are busy.
     */
    public FactoryRecipeThread claimThread() {
        if (!hasIdleDynamicThread()) {
            return null;
        }

        // The first idle dynamic thread is reused before a new one is created.
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.isPresetThread() || !thread.isIdle()) {
                continue;
            }

            return thread;
        }

        // A new dynamic thread stays in the list until cleanIdleThreads removes it.
        FactoryRecipeThread thread = new FactoryRecipeThread(this);
        this.recipeThreads.add(thread);
        return thread;
    }

    public void syncCoreThreadPresets(Map<String, List<String>> presetRecipes) {
        syncCoreThreadPresets(presetRecipes, Map.of(), Map.of());
    }

    public void syncCoreThreadPresets(Map<String, List<String>> presetRecipes, Map<String, Map<String, RecipeModifier>> permanentModifiersByThread, Map<String, Map<String, RecipeModifier>> semiPermanentModifiersByThread) {
        // A null map leaves every thread untouched.
        if (presetRecipes == null) return;

        // Preset threads whose name is no longer a key are dropped, and any removal counts as a
        // change.
        boolean changed = this.recipeThreads.removeIf(thread -> thread.isPresetThread() && !presetRecipes.containsKey(thread.getThreadName()));

        for (Map.Entry<String, List<String>> entry : presetRecipes.entrySet()) {
            FactoryRecipeThread existing = null;

            for (FactoryRecipeThread thread : this.recipeThreads) {
                if (entry.getKey().equals(thread.getThreadName())) {
                    existing = thread;
                    break;
                }
            }

            if (existing != null) {
                // Recipe lists are compared as sets, so order and duplicates do not count.
                // configurePreset runs on every call anyway, with null passed for a name that has
                // no modifiers.
                if (!existing.getRecipeSet().equals(new LinkedHashSet<>(entry.getValue()))) {
                    changed = true;
                }
                existing.configurePreset(entry.getKey(), entry.getValue(), permanentModifiersByThread.get(entry.getKey()), semiPermanentModifiersByThread.get(entry.getKey()));
            } else {
                FactoryRecipeThread thread = new FactoryRecipeThread(this);
                thread.configurePreset(entry.getKey(), entry.getValue(), permanentModifiersByThread.get(entry.getKey()), semiPermanentModifiersByThread.get(entry.getKey()));
                this.recipeThreads.add(thread);
                changed = true;
            }
        }

        // Only added, removed or re-listed presets trigger markForUpdate and an immediate search.
        if (changed) {
            markForUpdate();
        }
        if (changed) {
            requestImmediateRecipeSearch();
        }
    }

    public FactoryRecipeThread claimThreadFor(MachineRecipe recipe) {
        if (recipe == null) {
            return null;
        }

        // First try existing threads, preset threads first
        for (FactoryRecipeThread thread : getFactoryRecipeThreadList()) {
            // getFactoryRecipeThreadList puts preset threads first. Dynamic threads are skipped
            // when no dynamic slot is free, while preset threads are always checked.
            if (!thread.isPresetThread() && !hasIdleDynamicThread()) {
                continue;
            }
            if (thread.isIdle() && thread.acceptsRecipe(recipe)) {
                return thread;
            }
        }

        // Otherwise fall back to a dynamic thread
        if (recipe.matchesThreadName("")) {
            return claimThread();
        }

        return null;
    }

    public boolean hasIdleThreadFor(MachineRecipe recipe) {
        if (recipe == null) {
            return false;
        }

        // Mirrors claimThreadFor without creating a thread; insertion order is enough because only
        // a yes or no is needed.
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (!thread.isPresetThread() && !hasIdleDynamicThread()) {
                continue;
            }
            if (thread.isIdle() && thread.acceptsRecipe(recipe)) {
                return true;
            }
        }

        return recipe.matchesThreadName("") && hasIdleDynamicThread();
    }

    public List<FactoryRecipeThread> getFactoryRecipeThreadList() {
        // Preset threads come first and dynamic ones second, each group in list order; the result
        // is an unmodifiable copy.
        List<FactoryRecipeThread> sorted = new ArrayList<>(this.recipeThreads.size());
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.isPresetThread()) {
                sorted.add(thread);
            }
        }
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (!thread.isPresetThread()) {
                sorted.add(thread);
            }
        }
        return List.copyOf(sorted);
    }

    public int getThreadCount() {
        return this.recipeThreads.size();
    }

    public int getRunningThreadCount() {
        int running = 0;
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.isWorking()) {
                running++;
            }
        }
        return running;
    }

    public int getMaxThreads() {
        return this.maxThreads;
    }

    public int getFactoryMaxParallelism() {
        return this.machineParallelism;
    }

    public int getFactoryParallelism() {
        // Starts at 1 and adds each active thread's parallelism above 1, so active threads at 4
        // and 1 give 4. The sum is kept in a long and clamped to int range.
        long parallelism = 1L;

        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.hasActiveRecipe()) {
                parallelism += Math.max(0, thread.getParallelism() - 1);
            }
        }

        return (int) Math.min(Integer.MAX_VALUE, parallelism);
    }

    public int getActiveThreadCount() {
        int active = 0;
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (thread.hasActiveRecipe()) {
                active++;
            }
        }
        return active;
    }

    /**
     * Gives 0 when no thread could start. Otherwise it is the budget minus the extra parallelism
     * already in use, floored at 1; e.g. budget 8 with active threads at 3 and 2 gives 5.
     */
    public int getAvailableParallelism() {
        if (!hasIdleThread()) {
            return 0;
        }

        int available = this.machineParallelism;
        for (FactoryRecipeThread thread : this.recipeThreads) {
            if (!thread.hasActiveRecipe()) {
                continue;
            }
            available -= thread.getParallelism() - 1;
        }

        return Math.max(1, available);
    }

    /**
     * Abandons all active recipes across all threads.
     */
    public void abandonAllRecipes() {
        for (FactoryRecipeThread thread : this.recipeThreads) {
            thread.abandonRecipe();
        }
    }

    /**
     * Returns the first thread that has an active recipe, or null.
     */
    private FactoryRecipeThread firstActiveThread() {
        // Uses insertion order, not presets-first, so the status getters below report whichever
        // active thread was added earliest.
        for (FactoryRecipeThread t : this.recipeThreads) {
            if (t.hasActiveRecipe()) return t;
        }
        return null;
    }

    @Override
    public boolean hasActiveRecipe() {
        return firstActiveThread() != null;
    }

    @Override
    public String getRecipeName() {
        FactoryRecipeThread thread = firstActiveThread();
        return thread != null ? thread.getRecipeName() : null;
    }

    @Override
    public int getRecipeTicks() {
        FactoryRecipeThread thread = firstActiveThread();
        return thread != null ? thread.getRecipeTicks() : 0;
    }

    @Override
    public int getRecipeDuration() {
        FactoryRecipeThread thread = firstActiveThread();
        return thread != null ? thread.getRecipeDuration() : 0;
    }

    @Override
    public int getParallelism() {
        FactoryRecipeThread thread = firstActiveThread();
        return thread != null ? thread.getParallelism() : 1;
    }

    @Override
    public int getMaxParallelism() {
        FactoryRecipeThread thread = firstActiveThread();
        return thread != null ? thread.getMaxParallelism() : 1;
    }

    @Override
    public boolean isCrafting() {
        FactoryRecipeThread thread = firstActiveThread();
        return thread != null && thread.isWorking();
    }

    public void syncFamily() {
        // Registration with FactoryControllerFamily happens only when these early checks pass and
        // the structure is formed.
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }

        if (!isFormed()) {
            return;
        }

        FactoryControllerFamily.register(this);
    }

    @Override
    public void setFormed(boolean formed) {
        // changed is captured before super.setFormed so the comparison uses the old state;
        // unregistering precedes the super call, while registering follows it.
        boolean changed = isFormed() != formed;
        if (!formed) {
            FactoryControllerFamily.unregister(this);
        }
        super.setFormed(formed);
        if (changed) {
            resetRecipeSearchState();
        }
        if (formed) {
            syncFamily();
        }
    }

    @Override
    public void setMachineName(String machineName) {
        boolean changed = !Objects.equals(getMachineName(), machineName);
        // The controller leaves the family even when the name is unchanged, and it is not
        // registered again here.
        FactoryControllerFamily.unregister(this);
        super.setMachineName(machineName);
        if (changed) {
            resetRecipeSearchState();
        }
    }

    @Override
    public void syncMachineFromBlueprint() {
        String previous = getMachineName();
        super.syncMachineFromBlueprint();
        // Search state is reset only when the blueprint sync changed the machine name.
        if (!Objects.equals(previous, getMachineName())) {
            resetRecipeSearchState();
        }
    }

    @Override
    public void m_7651_() {
        // Leaves FactoryControllerFamily before the super call runs.
        FactoryControllerFamily.unregister(this);
        super.m_7651_();
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        // The list is cleared first so a reload replaces the threads instead of appending; entries
        // that deserialize to null are dropped.
        this.recipeThreads.clear();
        // 9 = list tag, 10 = compound tag
        if (compound.m_128425_("threadList", 9)) {
            ListTag list = compound.m_128437_("threadList", 10);
            for (int i = 0; i < list.size(); i++) {
                FactoryRecipeThread thread = FactoryRecipeThread.deserialize(list.m_128728_(i), this);
                if (thread != null) {
                    this.recipeThreads.add(thread);
                }
            }
        }
        // maxThreads and search state are not saved. Resetting maxThreads to 0 blocks dynamic
        // threads until setFactoryCeiling runs again, and revision -1 makes the next refresh reset
        // the schedule.
        this.maxThreads = 0;
        this.recipeSearchRetryCounter = 0;
        this.nextRecipeSearchTick = 0L;
        this.searchRecipeImmediately = true;
        this.recipeDefinitionRevision = -1L;
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        // The key is written only when threads exist; a missing key loads as an empty list.
        if (!this.recipeThreads.isEmpty()) {
            ListTag list = new ListTag();
            for (FactoryRecipeThread thread : this.recipeThreads) {
                list.add(thread.serialize());
            }
            compound.m_128365_("threadList", list);
        }
    }

}
