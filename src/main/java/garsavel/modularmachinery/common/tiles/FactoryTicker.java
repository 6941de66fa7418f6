package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.event.machine.MachineTickEvent;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFailureEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFinishEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeStartEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeTickEvent;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineFormation;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The factory-controller tick: formation gating, structure checks, the recipe search for idle
 * threads and the ticking of every running thread up to its outputs.
 * <p>A recipe is started only after its thread, running-copy and requirement checks pass; its
 * inputs are consumed last.
 */
public final class FactoryTicker {

    private FactoryTicker() {}

    //Self-test tracing, as with the other tickers (-Dmodularmachinery.selfTest=true).
    private static final boolean TRACE = Boolean.getBoolean("modularmachinery.selfTest");
    private static final String FACTORY_THREAD_NAME = "";

    private static void trace(String message, Object... args) {
        if (TRACE) {
            garsavel.modularmachinery.Modularmachinery.LOG.info("[MMCE][factory] " + message, args);
        }
    }

    /**
     * Order of the gates: an unformed controller abandons its runs and tries to form, a redstone
     * stop freezes everything, and an unknown machine name leaves the threads untouched.
     */
    public static void tick(Level world, BlockPos pos, TileFactoryController controller) {
        if (world.m_5776_()) {
            return;
        }

        // An unformed controller keeps no runs: they are abandoned before automatic formation is
        // tried, so a re-formed structure starts with empty threads.
        if (!controller.isFormed()) {
            if (controller.hasActiveRecipe()) {
                trace("not formed -- abandoning {} run(s) at {}", controller.getRunningThreadCount(), pos);
                controller.abandonAllRecipes();
                controller.markForUpdate();
            }
            MachineTicker.tryAutomaticFormation(world, pos, controller);
            return;
        }
        // This returns before any thread ticks, so running recipes hold their progress instead of
        // failing.
        if (controller.isRedstoneStopped()) {
            return;
        }

        MachineLoader loader = MachineReloadListener.getLoader();
        DynamicMachine machine = loader.findByName(controller.getMachineName());
        if (machine == null) {
            return;
        }
        controller.refreshRecipeSearchRevision(MachineReloadListener.getServerDefinitionRevision());
        // The rebind is consumed once per request and runs before the structure checks below.
        if (controller.consumeRebindRequest()) {
            List<BlockPos> rebound =
                garsavel.modularmachinery.common.machine.MachineFormation.rebind(
                    (ServerLevel) world, pos, MachineTicker.facingOf(controller), machine, loader);
            controller.setBoundPositions(rebound);
            trace("re-bound {} component(s) after a world load", rebound.size());
        }

        Direction facing = MachineTicker.facingOf(controller);
        // The structure health checks: the shared structure at its throttled cadence, and the
        // dynamic patterns once per second.
        if (MachineTicker.structureCheckDue(world)
            && !MachineTicker.structureStillHolds(world, pos, facing, machine, loader, controller)) {
            // A failed check returns before the context is built, so no thread ticks on that tick.
            return;
        }
        // Machines without dynamic patterns skip this check; the others run it on one tick in
        // twenty.
        if (!machine.getDynamicPatterns().isEmpty() && (world.m_46467_() % 20) == 0
            && !MachineTicker.dynamicPatternsStillHold(machine, world, pos, facing, loader, controller)) {
            return;
        }
        MachineContext context = new MachineContext((ServerLevel) world, pos, facing, machine,
            loader.getVariables(), controller.getFormedPattern(machine));

        //Only this machine's recipes can start here.
        List<MachineRecipe> candidates =
            MachineReloadListener.getRecipeLoader().getByMachine().get(machine.getRegistryName());
        // With no recipes registered the threads still tick; any active run then misses its lookup
        // in tickThread and is dropped.
        if (candidates == null) {
            candidates = List.of();
        }

        // Sync the family membership, then set the thread ceiling and parallelism for this tick.
        controller.syncFamily();
        // START is posted outside the try, and END in the finally, so END follows every START even
        // if a thread tick throws.
        new MachineTickEvent(controller, Phase.START).postEvent();
        try {
            controller.countFactoryTick();
            // The ceiling and parallelism are set before cleanIdleThreads and the search, so both
            // see this tick's values.
            controller.setFactoryCeiling(machine.getMaxThreads(), MachineTicker.machineParallelism(machine, context));
            controller.syncCoreThreadPresets(
                machine.getCoreThreadPresets(),
                machine.getCoreThreadPermanentModifiers(),
                machine.getCoreThreadSemiPermanentModifiers());
            controller.cleanIdleThreads();

        //Search order: no idle threads → nothing to do; otherwise we (re-)scan on the interval.
        long searchStarted = System.nanoTime();
            if (controller.hasIdleThread() && controller.isRecipeSearchDue()) {
                int activeBeforeSearch = controller.getActiveThreadCount();
                if (candidates.isEmpty()) {
                    controller.recordRecipeSearchResult(false);
                } else {
                    startOneRecipe(controller, machine, context, candidates);
                    // startOneRecipe returns nothing, so success is read as a rise in the active
                    // thread count.
                    controller.recordRecipeSearchResult(controller.getActiveThreadCount() > activeBeforeSearch);
                }
            }
        controller.recordRecipeSearchNanos(System.nanoTime() - searchStarted);
            //Status-only sync while the controller has threads.
        if (controller.getThreadCount() > 0) {
            controller.markNoUpdateSync();
        }

        //Every thread ticks, independent of the recipe search schedule.
        long performanceStarted = System.nanoTime();
            // A copy is iterated, so changes to the controller's thread list during a thread tick
            // don't disturb this loop.
            for (FactoryRecipeThread thread : new ArrayList<>(controller.getFactoryRecipeThreadList())) {
                tickThread(thread, controller, machine, context, candidates);
            }
            controller.recordPerformanceNanos(System.nanoTime() - performanceStarted);
        } finally {
            new MachineTickEvent(controller, Phase.END).postEvent();
        }
    }

    /**
     * Start the first runnable, permitted recipe on an idle thread. Candidates are tried in
     * order; the first that passes the checks and whose inputs can be taken starts.
     */
    private static void startOneRecipe(TileFactoryController controller, DynamicMachine machine,
                                       MachineContext context, List<MachineRecipe> candidates) {
        if (!controller.hasIdleThread()) {
            return;
        }

        // The parallelism still available to a new run.
        int available = controller.getAvailableParallelism();
        if (available <= 0) {
            return;
        }

        // Built once per search; at most one recipe starts per call, so the counts stay valid
        // through the loop.
        Map<String, Integer> runningRecipes = runningRecipeCounts(controller);
        for (MachineRecipe recipe : candidates) {
            if (!canCheck(recipe, runningRecipes, controller)) {
                continue;
            }
            // The cheaper checks run first; resolving and checking requirements come after.
            if (!MachineTicker.isRunnable(recipe)) {
                continue;
            }
            RecipeCraftingContext run = MachineTicker.resolvedRun(machine, recipe, context);
            if (!MachineTicker.satisfies(recipe, run, context, true)) {
                continue;
            }

            // A null claim ends the whole search, not just this recipe.
            FactoryRecipeThread thread = controller.claimThreadFor(recipe);
            if (thread == null) {
                trace("no idle thread at the ceiling of {}", controller.getMaxThreads());
                return;
            }
            // The group is selected before parallelism and consumption, so both read the run's own
            // isolation group.
            context.selectIsolationGroup(run.getSelectedIsolationGroupKey());

            //Only the requirements that apply at the start decide this run's parallelism.
            List<Requirement> immediate = run.getRequirements().stream().filter(r -> r.getTriggerTime() <= 0).toList();
            // The result is bounded by the parallelism still available to the controller.
            int parallelism = MachineTicker.effectiveParallelism(recipe, immediate, context, available);
            if (parallelism <= 0) {
                //The budget left nothing for this recipe this tick — the next one might still fit.
                continue;
            }

            // Inputs are taken only after every check has passed, so a recipe rejected earlier
            // consumes nothing.
            if (!MachineTicker.consumeInputs(immediate, context, parallelism)) {
                //Between the check and the consumption the inputs went away — try the next one.
                trace("recipe '{}' passed its checks but its inputs could not be taken", recipe.registryName());
                continue;
            }

            // The recipe is set before beginRecipe, which computes the duration from the thread's
            // active modifiers.
            thread.setRecipe(recipe);
            thread.beginRecipe(
                recipe.registryName(),
                MachineTicker.effectiveRecipeDuration(machine, recipe, context, thread.activeModifiers(), run.activeCatalystIndices()),
                parallelism);
            //Timed inputs are taken later, at their trigger time.
            thread.setActiveCatalystRequirements(run.activeCatalystIndices());
            thread.setIsolationGroupKey(run.getSelectedIsolationGroupKey());
            // Start commands and the start event fire only once the run is fully set up.
            recipe.commands().runStartCommands(controller);
            new FactoryRecipeStartEvent(thread, controller).postEvent();
            controller.markForUpdate();
            trace("started '{}' on a factory thread: duration={}, parallelism={}, {} of {} run(s)",
                recipe.registryName(), thread.getRecipeDuration(), parallelism,
                controller.getRunningThreadCount(), controller.getThreadCount());
            // At most one recipe starts per search.
            return;
        }
    }

    /** How many threads run each recipe right now. */
    private static Map<String, Integer> runningRecipeCounts(TileFactoryController controller) {
        Map<String, Integer> counts = new HashMap<>();
        // Idle threads are not counted; each active thread adds one to its recipe's name.
        for (FactoryRecipeThread thread : controller.getFactoryRecipeThreadList()) {
            if (!thread.hasActiveRecipe()) {
                continue;
            }
            counts.merge(thread.getRecipeName(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Whether a recipe may start another run: it must have a compatible idle thread, must not
     * already be running on a thread, and must allow another copy.
     */
    private static boolean canCheck(MachineRecipe recipe,
            Map<String, Integer> runningRecipes, TileFactoryController controller) {
        if (!controller.hasIdleThreadFor(recipe)) {
            trace("recipe '{}' has no compatible idle factory thread", recipe.registryName());
            return false;
        }
        int running = runningRecipes.getOrDefault(recipe.registryName(), 0);
        if (running > 0) { //already running on a thread
            trace("recipe '{}' already owns a factory thread -- skipped", recipe.registryName());
            return false;
        }
        if (!recipe.allowsAnotherCopy(running)) {
            trace("recipe '{}' already has {} of {} allowed run(s) in flight -- skipped",
                recipe.registryName(), running, recipe.maxThreads());
            return false;
        }
        return true;
    }

    private static void tickThread(FactoryRecipeThread thread, TileFactoryController controller,
                                   DynamicMachine machine, MachineContext context, List<MachineRecipe> candidates) {
        // An idle thread only counts the idle tick; it never looks up a recipe.
        if (!thread.hasActiveRecipe()) {
            thread.countIdleTick();
            return;
        }
        // The run is looked up by name each tick, so a reload that removes the recipe drops the
        // run.
        MachineRecipe recipe = MachineTicker.findByName(candidates, thread.getRecipeName());
        if (recipe == null) {
            //The recipe is no longer among the candidates — drop the run; its inputs stay consumed.
            trace("run '{}' not found in the machine's candidates -- dropping it", thread.getRecipeName());
            thread.abandonRecipe();
            controller.markForUpdate();
            return;
        }
        // The recipe object is refreshed from this tick's candidate list.
        thread.setRecipe(recipe);
        // The group chosen at start is selected again before resolving, so requirements resolve
        // against the same handlers.
        context.selectIsolationGroup(thread.getIsolationGroupKey());
        RecipeCraftingContext run = MachineTicker.resolvedRun(machine, recipe, context, thread.activeModifiers(),
                thread.getActiveCatalystRequirements()).setSelectedIsolationGroupKey(thread.getIsolationGroupKey());
        List<Requirement> requirements = run.getRequirements();
        FactoryRecipeTickEvent start = new FactoryRecipeTickEvent(thread, controller, Phase.START);
        start.postEvent();
        try {
            // A listener may have abandoned the run, so the failure is applied only if the run is
            // still active.
            if (start.isFailure()) {
                if (thread.hasActiveRecipe()) {
                    notWorking(thread, controller, recipe, run, context, start.getFailureReason());
                }
                return;
            }
            // Read before advanceRecipe, so timed inputs match the tick about to run.
            int currentTick = thread.getRecipeTicks();
            String tickFailure = MachineTicker.processTriggeredInputs(
                    requirements, run, context, thread.getParallelism(), currentTick,
                    thread::hasTriggeredRequirement,
                    thread::markTriggeredRequirement);
            List<Requirement> activeRequirements = MachineTicker.activeRequirementsAtTick(run, requirements, currentTick);
            if (tickFailure == null) {
                // Per-tick requirements run only when the timed inputs succeeded; the last
                // argument is true on the final tick.
                tickFailure = MachineTicker.processPerTick(recipe, activeRequirements, context,
                        thread.getParallelism(), thread.getRecipeTicks() >= thread.getRecipeDuration());
            }
            if (tickFailure != null) {
                notWorking(thread, controller, recipe, run, context, tickFailure);
                return;
            }
            //A run that is progressing again no longer blocks — the status must follow it back.
            setBlockedReason(thread, controller, null);
            recipe.commands().runTickCommands(controller, thread.getRecipeTicks());
            // Progress advances only after every requirement for this tick has passed.
            thread.advanceRecipe();
            trace("'{}' {}/{} on a factory thread", recipe.registryName(), thread.getRecipeTicks(),
                thread.getRecipeDuration());
            // With a duration of 100, every tick that leaves the count below 100 returns here; the
            // one that reaches 100 goes on to the outputs.
            if (thread.getRecipeTicks() < thread.getRecipeDuration()) {
                return;
            }

            //Output space is checked at completion under the run's parallelism. A full output
            //delays the finish (the thread keeps its recipe) instead of failing.
            MachineTicker.setParallelism(requirements, thread.getParallelism());
            for (Requirement requirement : requirements) {
                if (requirement.getIOType() == IOType.OUTPUT && !requirement.canEmit(context, thread.getParallelism())) {
                    trace("run '{}' at {} is complete but its output has no room; holding", recipe.registryName(), controller.m_58899_());
                    setBlockedReason(thread, controller, MachineTicker.outputSpaceKey(requirement));
                    return;
                }
            }
            // Outputs that each fit on their own may still not fit together, so the combined
            // allocation is checked too.
            String allocationFailure = MachineTicker.outputAllocationFailure(context, requirements, thread.getParallelism());
            if (allocationFailure != null) {
                trace("run '{}' at {} is complete but its outputs have no room together; holding", recipe.registryName(), controller.m_58899_());
                setBlockedReason(thread, controller, allocationFailure);
                return;
            }
            // Outputs are emitted before finishRecipe, so commands and the finish event still see
            // the thread holding its recipe.
            MachineTicker.emitOutputs(recipe, requirements, context, thread.getParallelism());
            recipe.commands().runFinishCommands(controller);
            new FactoryRecipeFinishEvent(thread, controller).postEvent();
            thread.finishRecipe();
            controller.markForUpdate();
        } finally {
            new FactoryRecipeTickEvent(thread, controller, Phase.END).postEvent();
        }
    }

    /**
     * The factory analog of the machine-scoped {@code notWorking}: applies the machine's
     * {@code FailureAction} to this thread, always keeps the reason on the thread (the
     * blocked-indicator reads it), and broadcasts the failure event. The run is abandoned when
     * the event asks for it.
     */
    private static void notWorking(FactoryRecipeThread thread, TileFactoryController controller,
            MachineRecipe recipe, RecipeCraftingContext run, MachineContext context, String reason) {
        // A null or empty reason falls back to the run's own description of its blockers.
        String cause = reason != null && !reason.isEmpty() ? reason : run.describeBlockers(context);
        // RESET restarts the run, DECREASE steps it back one tick, and any other action keeps its
        // progress.
        switch (context.getMachine().getFailureAction()) {
            case RESET -> thread.resetRecipeProgress();
            case DECREASE -> thread.rewindRecipeTick();
            default -> {
                //keep the progress
            }
        }
        // The reason is set before the event, so it stays on the thread even when the run is then
        // abandoned.
        setBlockedReason(thread, controller, cause);
        FactoryRecipeFailureEvent event = new FactoryRecipeFailureEvent(
                thread, controller, cause, recipe.cancelOnPerTickFailure());
        event.postEvent();
        // The default comes from the recipe's cancelOnPerTickFailure; listeners may change it.
        if (event.isDestructRecipe()) {
            thread.abandonRecipe();
            controller.markForUpdate();
        }
    }

    /** Set a thread's blocked reason and sync when it actually changed (entering/leaving blocked). */
    private static void setBlockedReason(FactoryRecipeThread thread, TileFactoryController controller, String reason) {
        String before = thread.getBlockedReason();
        // The comparison handles null: null to null is no change, and a move either way between
        // null and a reason is a change. Syncing only on change avoids an update every tick while
        // blocked.
        boolean changed = before == null ? reason != null : !before.equals(reason);
        thread.setBlockedReason(reason);
        if (changed) {
            controller.markForUpdate();
        }
    }
}
