package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.TickBatchRequirement;
import garsavel.modularmachinery.common.crafting.helper.FluidInputPlan;
import garsavel.modularmachinery.common.crafting.helper.FluidTickIO;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.crafting.helper.ItemOutputPlan;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.event.machine.MachineTickEvent;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.event.recipe.RecipeCheckEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeFailureEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeFinishEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeStartEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeTickEvent;
import garsavel.modularmachinery.common.event.recipe.ResultChanceCreateEvent;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.machine.BlockStateResolver;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.DynamicPattern;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineFormation;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.StructureMatcher;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.modifier.MultiBlockModifierReplacement;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.upgrade.MachineUpgrade;
import garsavel.modularmachinery.common.upgrade.SimpleMachineUpgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;

/**
 * A machine's tick loop: formation, resolving the recipe, advancing its progress,
 * and spending its inputs / producing its outputs.
 */
public final class MachineTicker {

    /**
     * Static helpers only; never instantiated.
     */
    private MachineTicker() {}

    public static void tick(final Level level, final BlockPos pos, final TileController controller) {
        if (level.m_5776_()) {
            return;
        }
        // Factory controllers are not ticked by this loop.
        if (controller instanceof TileFactoryController) {
            return;
        }

        if (!controller.isFormed()) {
            // An unformed machine cannot keep running a recipe.
            if (controller.hasActiveRecipe()) {
                trace("not formed \u2014abandoning active recipe");
                controller.abandonRecipe();
            }
            // The controller returns right after a formation attempt, so a machine never runs a
            // recipe on the tick it forms.
            tryAutomaticFormation(level, pos, controller);
            return;
        }
        if (controller.isRedstoneStopped()) {
            return;
        }

        MachineLoader loader = MachineReloadListener.getLoader();
        DynamicMachine machine = loader.findByName(controller.getMachineName());
        if (machine == null) {
            return; // machine file missing or not (re)loaded yet — retry later
        }
        if (controller.consumeRebindRequest()) {
            // Recompute the bound component positions after a world load.
            List<BlockPos> rebound = MachineFormation.rebind(
                    (ServerLevel) level,
                    controller.m_58899_(),
                    facingOf(controller),
                    machine,
                    loader);
            controller.setBoundPositions(rebound);
            trace("re-bound {} component(s) after a world load", rebound.size());
        }
        Direction facing = controller.m_58900_().m_61138_(BlockController.FACING)
                ? controller.m_58900_().m_61143_(BlockController.FACING) : Direction.NORTH;

        // Verifying the structure is the dominant per-tick cost of a large machine's pattern,
        // so it is checked periodically instead of every tick.
        if (structureCheckDue(level) && !structureStillHolds(level, pos, facing, machine, loader, controller)) {
            // The check has just un-formed the controller, so nothing else runs this tick.
            return;
        }
        // Dynamic patterns are checked only every 20 game ticks, and only after the full structure
        // check has passed.
        if (!machine.getDynamicPatterns().isEmpty() && level.m_46467_() % 20L == 0 && !dynamicPatternsStillHold(machine, level, pos, facing, loader, controller)) {
            return;
        }

        MachineContext context = new MachineContext(
                (ServerLevel) level, pos, facing, machine, loader.getVariables(), controller.getFormedPattern(machine));

        RecipeLoader recipeLoader = MachineReloadListener.getRecipeLoader();
        // With no recipes for the machine, neither tick event is posted.
        List<MachineRecipe> candidates = recipeLoader.getByMachine().get(machine.getRegistryName());
        if (candidates == null || candidates.isEmpty()) {
            return;
        }

        new MachineTickEvent(controller, Phase.START).postEvent();

        MachineRecipe activeRecipe = activeRecipe(controller, candidates);

        // The isolation group is committed to the context before any recipe is resolved.
        context.selectIsolationGroup(controller.hasActiveRecipe() ? controller.getIsolationGroupKey() : null);
        RecipeCraftingContext resolvedRun = resolvedRun(machine, activeRecipe, context);
        // A running recipe stays pinned to the group it started with.
        if (resolvedRun != null) {
            // resolvedRun is null whenever no recipe is active, because activeRecipe then returns
            // null.
            resolvedRun.setSelectedIsolationGroupKey(controller.getIsolationGroupKey());
        }
        long tickStartNanos = System.nanoTime();
        long searchStartNanos = System.nanoTime();
        if (controller.hasActiveRecipe()) {
            advance(controller, context, candidates, resolvedRun);
        } else {
            tryStart(controller, context, candidates, resolvedRun);
            controller.recordRecipeSearchNanos(System.nanoTime() - searchStartNanos);
        }
        controller.recordPerformanceNanos(System.nanoTime() - tickStartNanos);

        new MachineTickEvent(controller, Phase.END).postEvent();
    }

    /* ----------------------------------------------------------------- formation */

    /**
     * Try to form a machine at an unformed controller: a dedicated controller's own machine,
     * otherwise whatever its blueprint asks for, then any machine that needs no blueprint.
     *
     * <p>Every candidate goes through {@code tryForm}'s full pattern check; a blueprint is a
     * hint, not permission.
     */
    static void tryAutomaticFormation(Level level, BlockPos pos, TileController controller) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Formation attempts are throttled by game time, not run every tick.
        if (!controller.automaticStructureCheckDue(level.m_46467_())) {
            return;
        }
        MachineLoader loader = MachineReloadListener.getLoader();
        String dedicated = DedicatedControllers.binding(controller.m_58900_().m_60734_());
        if (dedicated != null) {
            // A dedicated controller only ever forms its own machine, whatever a blueprint says.
            DynamicMachine machine = loader.findByName(dedicated);
            if (machine != null) {
                formCandidate(serverLevel, pos, controller, machine, loader);
            }
            return;
        }
        // Only blueprint slot 0 is consulted.
        DynamicMachine blueprinted = ItemBlueprint.getAssociatedMachine(controller.getBlueprintInventory().getStackInSlot(0));
        if (blueprinted != null && formCandidate(serverLevel, pos, controller, blueprinted, loader)) {
            return;
        }
        // No blueprint, or its machine isn't here: try every machine that doesn't need one.
        for (DynamicMachine candidate : loader.all()) {
            // Compared by identity: the blueprint's machine was already tried above.
            if (candidate == blueprinted) {
                continue; // already tried
            }
            if (candidate.isRequiresBlueprint()) {
                continue; // only forms with its blueprint
            }
            // The first machine in loader.all() order whose pattern matches is the one formed.
            if (formCandidate(serverLevel, pos, controller, candidate, loader)) {
                return;
            }
        }
    }

    /**
     * The name and bound count are set before the machine is marked formed.
     */
    private static boolean formCandidate(ServerLevel level, BlockPos pos, TileController controller, DynamicMachine machine, MachineLoader loader) {
        MachineFormation.Attempt attempt = MachineFormation.tryForm(level, pos, facingOf(controller), machine, loader);
        if (!attempt.formed()) {
            return false; // the pattern isn't here
        }
        controller.setMachineName(machine.getRegistryName());
        controller.setBoundComponentCount(attempt.boundCount());
        controller.setFormed(true);
        return true;
    }

    /**
     * Diagnostic tracing, off unless the JVM was started with
     * {@code -Dmodularmachinery.selfTest=true}. It logs every tick of every controller, so it
     * is opt-in.
     */
    private static final boolean TRACE =
            Boolean.getBoolean("modularmachinery.selfTest");

    private static void trace(String format, Object... args) {
        if (TRACE) Modularmachinery.LOG.info("[MMCE][tick] " + format, args);
    }

    /** Set once the first machine's energy lookup is traced. */
    private static boolean energyReported = false;
    /** Recipes whose energy refusal has been traced once, keyed by recipe. */
    private static final Set<String> energyRefusalsReported = new HashSet<>();

    /** Whether the one-time hatch probe has been logged. */
    private static boolean hatchProbeLogged = false;

    /**
     * Candidates are tried in list order and at most one recipe starts per tick.
     */
    private static void tryStart(TileController controller, MachineContext context, List<MachineRecipe> candidates, RecipeCraftingContext resolvedRun) {
        for (MachineRecipe recipe : candidates) {
            if (!isRunnable(recipe)) {
                // A zero-tick recipe would complete the instant it starts and never occupy the
                // controller, so it is skipped rather than treated as an error.
                trace("skipping '{}': {}", recipe.registryName(), notRunnableReason(recipe));
                continue;
            }
            // Reuse the run resolved for this tick when it belongs to this recipe; otherwise
            // resolve one against the machine as it stands now.
            RecipeCraftingContext run = resolvedRun != null && resolvedRun.getRecipe() == recipe
                    ? resolvedRun
                    : RecipeCraftingContext.withModifiers(recipe, activeModifiers(recipeMachine(controller, context), context), context);

            // Reset any stale parallelism before the check; the real value is resolved below.
            for (Requirement requirement : recipe.requirements()) {
                if (requirement instanceof Requirement.Parallelizable parallelizable) {
                    parallelizable.setParallelism(1);
                }
            }
            if (!satisfies(recipe, run, context, true)) {
                trace("recipe '{}' not satisfied", recipe.registryName());
                continue;
            }

            context.selectIsolationGroup(run.getSelectedIsolationGroupKey());
            // Only the requirements due at the start are consumed now; later-triggered ones are
            // taken by `advance` when their tick comes.
            List<Requirement> requirements = run.getRequirements();
            // A trigger time of zero or less means the requirement is consumed at the start.
            List<Requirement> immediate = requirements.stream()
                    .filter(requirement -> requirement.getTriggerTime() <= 0)
                    .toList();

            // The machine's parallel bound, capped by what each parallelizable requirement can supply.
            int craftParallelism = effectiveParallelism(recipe, immediate, context, machineParallelism(recipeMachine(controller, context), context));
            // Zero means some requirement cannot supply even one copy.
            if (craftParallelism <= 0) {
                trace("skipping '{}': its requirements cannot supply a single parallel copy", recipe.registryName());
                continue;
            }
            // On failure the controller stays idle and the next candidate is tried.
            if (!consumeInputs(immediate, context, craftParallelism)) {
                trace("recipe '{}' passed checks but inputs could not be taken", recipe.registryName());
                continue;
            }

            new RecipeStartEvent(controller, new RecipeCraftingContext(recipe)).postEvent();
            // The duration uses the run's catalysts and no extra modifiers.
            controller.beginRecipe(
                    recipe.registryName(),
                    effectiveRecipeDuration(recipeMachine(controller, context), recipe, context, List.of(), run.activeCatalystIndices()),
                    craftParallelism);
            // Stored so that later ticks' resolvedRun forces the same catalysts and the same
            // isolation group.
            controller.setActiveCatalystRequirements(run.activeCatalystIndices());
            controller.setIsolationGroupKey(run.getSelectedIsolationGroupKey());
            recipe.commands().runStartCommands(controller);
            trace("started '{}' duration={}", recipe.registryName(), controller.getRecipeDuration());
            return;
        }
        // nothing started this tick
    }

    private static DynamicMachine recipeMachine(TileController controller, MachineContext context) {
        return MachineReloadListener.getLoader().findByName(controller.getMachineName());
    }

    /**
     * The result is built in a fixed order: block replacements, then multiblock replacements, then
     * the controller's custom modifiers, then upgrades. A null machine yields an empty list, so
     * even custom and upgrade modifiers are left out.
     */
    private static List<RecipeModifier> activeModifiers(DynamicMachine machine, MachineContext context) {
        List<RecipeModifier> active = new ArrayList<>();
        if (machine == null) {
            return active;
        }
        for (ModifierReplacement replacement : machine.getModifierReplacements()) {
            if (replacement.matches(context.getLevel(), context.getControllerPos(), context.getFacing())) {
                active.addAll(replacement.getModifiers());
            }
        }
        BlockStateResolver resolver = MachineReloadListener.getLoader().getResolver();
        for (MultiBlockModifierReplacement replacement : machine.getMultiBlockModifierReplacements()) {
            if (replacement.matches(context.getLevel(), context.getControllerPos(), context.getFacing(), resolver)) {
                active.addAll(replacement.getModifiers());
            }
        }
        // Custom modifiers set on the controller take part exactly like the static ones above.
        if (context.getLevel() != null) {
            BlockEntity entity = context.getLevel().m_7702_(context.getControllerPos());
            if (entity instanceof TileController controller) {
                active.addAll(controller.getCustomModifiers().values());
            }
        }
        // The custom modifier keys are added first. For a given key, a custom modifier therefore
        // always wins over an upgrade's, and among upgrades the first in the snapshot wins.
        Set<String> upgradeModifierKeys = new HashSet<>();
        if (context.getLevel() != null) {
            BlockEntity entity = context.getLevel().m_7702_(context.getControllerPos());
            if (entity instanceof TileController controller) {
                upgradeModifierKeys.addAll(controller.getCustomModifiers().keySet());
            }
        }
        for (MachineUpgrade upgrade : upgradeSnapshotOf(context)) {
            if (upgrade instanceof SimpleMachineUpgrade simple) {
                // A simple upgrade can carry several. An unkeyed one always applies — it has
                // no identity to collide with. A keyed one is dropped while a custom modifier
                // (or an earlier upgrade) already holds that key, so the two never apply side by side.
                active.addAll(simple.unkeyedRequirementsModifiers());
                simple.keyedRequirementsModifiers().forEach((key, modifier) -> {
                    if (upgradeModifierKeys.add(key)) {
                        active.add(modifier);
                    }
                });
            } else {
                // Other upgrades supply their modifiers directly.
                active.addAll(upgrade.requirementsModifiers());
            }
        }
        return active;
    }

    /**
     * The controller's installed upgrades with stacks of the same upgrade merged and capped,
     * taken once per {@link MachineContext}.
     */
    public static List<MachineUpgrade> upgradeSnapshotOf(MachineContext context) {
        if (context == null) {
            return List.of();
        }
        // The WeakHashMap keys on the context, so every call within one tick's context sees the
        // same merged list. The entry goes away once that context is no longer referenced.
        return UPGRADE_SNAPSHOTS.computeIfAbsent(context, MachineTicker::collectUpgrades);
    }

    private static final Map<MachineContext, List<MachineUpgrade>> UPGRADE_SNAPSHOTS = new WeakHashMap<>();

    /**
     * Upgrades that are equal are merged into a copy of the first one seen, and that copy is
     * trimmed or grown, so the buses' own upgrades keep their counts. For example, with a cap of 4
     * and two equal stacks of 3, the first becomes 4 and the extra 2 are dropped.
     */
    private static List<MachineUpgrade> collectUpgrades(MachineContext context) {
        List<MachineUpgrade> merged = new ArrayList<>();
        for (MachineUpgrade installed : context.installedUpgrades()) {
            MachineUpgrade upgrade = installed.copy();
            MachineUpgrade existing = null;
            for (MachineUpgrade candidate : merged) {
                if (candidate.equals(upgrade)) {
                    existing = candidate;
                    break;
                }
            }
            int cap = upgrade.getType().getMaxStackSize();
            if (existing == null) {
                if (upgrade.getStackSize() > cap) {
                    upgrade.decrementStackSize(upgrade.getStackSize() - cap);
                }
                merged.add(upgrade);
            } else {
                int room = cap - existing.getStackSize();
                if (room > 0) {
                    existing.incrementStackSize(Math.min(room, upgrade.getStackSize()));
                }
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Builds the run a current tick would use. A running recipe keeps the catalyst
     * requirements it started with.
     */
    public static RecipeCraftingContext resolvedRun(DynamicMachine machine, MachineRecipe activeRecipe, MachineContext context) {
        if (activeRecipe == null) {
            return null;
        }
        // Catalysts are forced only while the controller at the context's position has an active
        // recipe, so a running recipe keeps the choice it started with.
        Set<Integer> forced = Set.of();
        if (context.getLevel() != null && context.getLevel().m_7702_(context.getControllerPos()) instanceof TileController controller
                && controller.hasActiveRecipe()) {
            forced = controller.getActiveCatalystRequirements();
        }
        return RecipeCraftingContext.withModifiers(activeRecipe, activeModifiers(machine, context), context, forced);
    }

    /** {@link #resolvedRun(DynamicMachine, MachineRecipe, MachineContext)} for a tick
     *  that runs {@code extraModifiers} on top of the machine's own. */
    public static RecipeCraftingContext resolvedRun(DynamicMachine machine, MachineRecipe activeRecipe, MachineContext context, Iterable<RecipeModifier> extraModifiers) {
        return resolvedRun(machine, activeRecipe, context, extraModifiers, Set.of());
    }

    public static RecipeCraftingContext resolvedRun(DynamicMachine machine, MachineRecipe activeRecipe, MachineContext context, Iterable<RecipeModifier> extraModifiers, Set<Integer> forcedCatalysts) {
        if (activeRecipe == null) {
            return null;
        }
        // Extra modifiers are appended after the machine's own. Null entries are skipped.
        List<RecipeModifier> modifiers = activeModifiers(machine, context);
        if (extraModifiers != null) {
            for (RecipeModifier extra : extraModifiers) {
                if (extra != null) modifiers.add(extra);
            }
        }
        return RecipeCraftingContext.withModifiers(activeRecipe, modifiers, context, forcedCatalysts);
    }

    /**
     * The tick count a current tick would give {@code recipe} on {@code machine}: its base
     * duration with the active modifiers applied, scaled by the installed upgrades.
     */
    public static int effectiveRecipeDuration(DynamicMachine machine, MachineRecipe recipe, MachineContext context) {
        if (recipe == null) {
            return 0;
        }
        int base = RecipeCraftingContext.withModifiers(recipe, activeModifiers(machine, context), context).effectiveDuration();
        float factor = upgradesDurationFactor(context);
        // With a factor of exactly 1 the base duration is returned unclamped. Otherwise it is
        // rounded and kept at 1 or more. For example, base 200 at 0.75 gives 150, and base 1 at
        // 0.3 gives 1.
        return factor == 1.0F ? base : Math.max(1, Math.round(base * factor));
    }

    /** {@link #effectiveRecipeDuration(DynamicMachine, MachineRecipe, MachineContext)} for a
     *  tick that runs {@code extraModifiers} on top of the machine's own. */
    public static int effectiveRecipeDuration(DynamicMachine machine, MachineRecipe recipe, MachineContext context, Iterable<RecipeModifier> extraModifiers) {
        return effectiveRecipeDuration(machine, recipe, context, extraModifiers, Set.of());
    }

    public static int effectiveRecipeDuration(DynamicMachine machine, MachineRecipe recipe, MachineContext context, Iterable<RecipeModifier> extraModifiers, Set<Integer> forcedCatalysts) {
        if (recipe == null) {
            return 0;
        }
        List<RecipeModifier> modifiers = activeModifiers(machine, context);
        if (extraModifiers != null) {
            for (RecipeModifier extra : extraModifiers) {
                if (extra != null) modifiers.add(extra);
            }
        }
        int base = RecipeCraftingContext.withModifiers(recipe, modifiers, context, forcedCatalysts).effectiveDuration();
        // This variant always clamps to at least 1, even when the factor is 1.
        return Math.max(1, Math.round(base * upgradesDurationFactor(context)));
    }

    /**
     * The product of every upgrade's multiplier, and 1.0 with no upgrades. For example, 0.8 and
     * 0.5 give 0.4.
     */
    public static float upgradesDurationFactor(MachineContext context) {
        float factor = 1.0F;
        for (MachineUpgrade upgrade : upgradeSnapshotOf(context)) {
            factor *= upgrade.durationMultiplier();
        }
        return factor;
    }

    private static MachineRecipe activeRecipe(TileController controller, List<MachineRecipe> candidates) {
        return controller.hasActiveRecipe() ? findByName(candidates, controller.getRecipeName()) : null;
    }

    /* ----------------------------------------------------------------- structure check */

    /** Whether every dynamic pattern of {@code machine} still finds an accepted number of
     *  sections; un-forms the controller when one doesn't. */
    public static boolean dynamicPatternsStillHold(DynamicMachine machine, Level level, BlockPos pos, Direction facing, MachineLoader loader, TileController controller) {
        for (DynamicPattern pattern : machine.getDynamicPatterns().values()) {
            int size = pattern.matchSize(level, pos, facing, loader.getVariables(), loader.getResolver());
            if (!pattern.accepts(size)) {
                trace("dynamic pattern '{}' now finds {} section(s), needs {}..{} -- unforming", pattern.getName(), size, pattern.getMinSize(), pattern.getMaxSize());
                // Custom runtime state is cleared on un-forming only when the config asks for it.
                if (Config.cleanCustomDataOnStructureCheckFailed()) {
                    controller.clearCustomRuntimeState();
                }
                controller.setFormed(false);
                return false;
            }
        }
        return true;
    }

    public static final int STRUCTURE_CHECK_DELAY = 30;

    /** The upper bound for the number of ticks between full structure checks. */
    public static final int MAX_STRUCTURE_CHECK_DELAY = 100;

    /** Ticks between recipe searches of a resting machine. */
    public static final int RECIPE_SEARCH_DELAY_AT_REST = 20;

    /**
     * How many ticks separate full structure checks: the most that can pass between the
     * structure ceasing to hold and the machine noticing.
     */
    public static int structureCheckInterval() {
        // Always 50; MAX_STRUCTURE_CHECK_DELAY only caps it.
        return Math.min(50, MAX_STRUCTURE_CHECK_DELAY);
    }

    /** Whether a full structure check should be run this tick. Level-wide, not per-controller. */
    public static boolean structureCheckDue(Level level) {
        // The check keys on game time, so every controller in the level checks on the same tick.
        // With an interval of 50 that means ticks 0, 50, 100 and so on.
        return level.m_46467_() % structureCheckInterval() == 0;
    }

    /** Re-matches the pattern and reports whether it still holds — un-forms the controller
     *  when it doesn't. */
    public static boolean structureStillHolds(Level level, BlockPos pos, Direction facing, DynamicMachine machine, MachineLoader loader, TileController controller) {
        if (level instanceof ServerLevel serverLevel) {
            // When a chunk the pattern covers is unloaded, nothing is concluded: the machine stays
            // formed and is checked again later.
            if (!chunksAroundPatternLoaded(level, pos, facing, machine)) {
                // Not enough to conclude anything: stay formed for now and check again later.
                trace("structure check skipped at {}: not every chunk the pattern covers is loaded", pos);
                return true;
            }
            MachineFormation.Attempt attempt = MachineFormation.tryForm(serverLevel, pos, facing, machine, loader);
            if (!attempt.formed()) {
                trace("structure at {} no longer matches '{}': {}", pos, machine.getRegistryName(), String.join("; ", attempt.report()));
                if (Config.cleanCustomDataOnStructureCheckFailed()) {
                    controller.clearCustomRuntimeState();
                }
                controller.setFormed(false);
                return false;
            }
            return true;
        }
        return true;
    }

    private static boolean chunksAroundPatternLoaded(Level level, BlockPos pos, Direction facing, DynamicMachine machine) {
        net.minecraft.core.BlockPos lowerCorner;
        net.minecraft.core.BlockPos upperCorner;
        net.minecraft.core.BlockPos fromCorner;
        net.minecraft.core.BlockPos toCorner;
        MachinePattern pattern = machine.getPattern();
        // An empty pattern covers no chunks, so the answer is true.
        if (pattern.isEmpty()) {
            return true;
        }
        // The pattern's extremes are rotated by the facing, which can swap or negate axes. Min and
        // max are therefore taken again per axis before the load test.
        fromCorner = StructureMatcher.toWorldOffset(pos, facing, pattern.getMinX(), pattern.getMinY(), pattern.getMinZ());
        toCorner = StructureMatcher.toWorldOffset(pos, facing, pattern.getMaxX(), pattern.getMaxY(), pattern.getMaxZ());
        lowerCorner = new net.minecraft.core.BlockPos(
                Math.min(fromCorner.m_123341_(), toCorner.m_123341_()),
                Math.min(fromCorner.m_123342_(), toCorner.m_123342_()),
                Math.min(fromCorner.m_123343_(), toCorner.m_123343_()));
        upperCorner = new net.minecraft.core.BlockPos(
                Math.max(fromCorner.m_123341_(), toCorner.m_123341_()),
                Math.max(fromCorner.m_123342_(), toCorner.m_123342_()),
                Math.max(fromCorner.m_123343_(), toCorner.m_123343_()));
        // Every chunk in the pattern's bounding box must be loaded.
        return level.m_46832_(lowerCorner, upperCorner);
    }

    /** Whether {@code recipe} is a real, timed recipe — the condition for anything actually
     *  starting. A zero-tick recipe would complete the instant it began and so never occupy
     *  the controller. */
    public static boolean isRunnable(MachineRecipe recipe) {
        return !recipe.isAdapter() && recipe.recipeTime() > 0;
    }

    private static String notRunnableReason(MachineRecipe recipe) {
        if (recipe.isAdapter()) return "unexpanded adapter recipe";
        return "duration " + recipe.recipeTime();
    }

    /* ----------------------------------------------------------------- lifecycle */

    /**
     * Advance a started recipe: take triggered inputs due this tick, run the per-tick
     * requirements, and emit the outputs once the duration is reached.
     */
    private static void advance(TileController controller, MachineContext context, List<MachineRecipe> candidates, RecipeCraftingContext run) {
        context.selectIsolationGroup(controller.getIsolationGroupKey());
        if (run != null) {
            run.setSelectedIsolationGroupKey(controller.getIsolationGroupKey());
        }
        MachineRecipe recipe = findByName(candidates, controller.getRecipeName());
        // A recipe name no longer among the candidates ends the run without outputs.
        if (recipe == null) {
            // The recipe that started is gone (e.g. removed by a reload); drop it.
            trace("active recipe '{}' not found in candidates \u2014abandoning", controller.getRecipeName());
            controller.abandonRecipe();
            return;
        }

        // Without a run, the recipe's raw requirements are used with no modifiers applied.
        List<Requirement> requirements = run == null ? recipe.requirements() : run.getRequirements();

        // The triggered inputs due THIS tick are taken BEFORE the per-tick draw.
        int currentTick = controller.getRecipeTicks();
        // Uses the progress from before advanceRecipe, so an input triggered at tick 40 is taken
        // on the pass that moves progress from 40 to 41.
        String tickFailure = processTriggeredInputs(requirements, run, context, controller.getParallelism(), currentTick,
                controller::hasTriggeredRequirement, controller::markTriggeredRequirement);

        // A triggered input stays part of the per-tick allocation from its trigger tick onward.
        List<Requirement> activeRequirements = activeRequirementsAtTick(run, requirements, currentTick);
        if (tickFailure == null) {
            // Once the recipe has reached its duration, processPerTick does nothing. A recipe held
            // at full progress while waiting for output room therefore stops drawing its per-tick
            // resources.
            tickFailure = processPerTick(recipe, activeRequirements, context, controller.getParallelism(),
                    controller.getRecipeTicks() >= controller.getRecipeDuration());
        }
        if (tickFailure != null) {
            // The machine's failure action decides what happens to the progress.
            DynamicMachine failureMachine = context.getMachine();
            if (failureMachine != null) {
                // RESET discards progress, DECREASE steps it back one tick, and any other action
                // keeps it as it is.
                switch (failureMachine.getFailureAction()) {
                    case RESET -> controller.resetRecipeProgress();
                    case DECREASE -> controller.rewindRecipeTick();
                    default -> {}
                }
            }
            trace("'{}' at {} stalled: {} at {}/{}", recipe.registryName(), controller.m_58899_(), tickFailure,
                    controller.getRecipeTicks(), controller.getRecipeDuration());
            if (energyFailureKey(recipe).equals(tickFailure)) {
                traceEnergyRefusal(recipe, context, controller);
            }
            controller.setStatusMessage(tickFailure);
            RecipeCraftingContext failureContext = new RecipeCraftingContext(recipe);
            RecipeFailureEvent failureEvent = new RecipeFailureEvent(controller, failureContext, tickFailure,
                    recipe.cancelOnPerTickFailure());
            failureEvent.postEvent();
            // The progress is kept unless the event asks to throw the recipe away.
            if (failureEvent.isDestructRecipe()) {
                controller.abandonRecipe();
            }
            return;
        }
        // The tick actually advances, so a stale energy or fluid failure reason no longer applies.
        recipe.commands().runTickCommands(controller, controller.getRecipeTicks());
        // Only these three failure keys are cleared once the tick advances. Any other status
        // message stays.
        if (energyFailureKey(recipe).equals(controller.getStatusMessage())
                || "craftcheck.failure.fluid.input".equals(controller.getStatusMessage())
                || "craftcheck.failure.fluid.output.space".equals(controller.getStatusMessage())) {
            controller.setStatusMessage(null);
        }

        RecipeCraftingContext tickContext = new RecipeCraftingContext(recipe);
        // The END tick event is posted in finally, so it also fires on the early return below.
        new RecipeTickEvent(controller, tickContext, Phase.START).postEvent();
        try {
            controller.advanceRecipe();
            trace("'{}' {}/{}", recipe.registryName(), controller.getRecipeTicks(), controller.getRecipeDuration());
            if (controller.getRecipeTicks() < controller.getRecipeDuration()) {
                return;
            }

            // Every output of every parallel copy must fit before anything is moved.
            setParallelism(requirements, controller.getParallelism());
            String allocationFailure = outputAllocationFailure(context, requirements, controller.getParallelism());
            if (allocationFailure == null) {
                // The outputs are emitted before the finish commands, the finish state and the
                // finish event, in that order.
                emitOutputs(recipe, requirements, context, controller.getParallelism());
                recipe.commands().runFinishCommands(controller);
                controller.finishRecipe();
                new RecipeFinishEvent(controller, new RecipeCraftingContext(recipe)).postEvent();
                return;
            }
            trace("'{}' at {} is complete but its outputs have no room together; holding", recipe.registryName(), controller.m_58899_());
            // Progress is kept at its full value, so the next tick skips the per-tick draw and
            // checks the outputs again.
            controller.setStatusMessage(allocationFailure);
            // The recipe stays at full progress and finishes once its outputs fit.
        } finally {
            new RecipeTickEvent(controller, tickContext, Phase.END).postEvent();
        }
    }

    /** The requirement entries whose allocation applies at this tick. A triggered input
     *  persists after its trigger tick. */
    public static List<Requirement> activeRequirementsAtTick(RecipeCraftingContext run, List<Requirement> requirements, int currentTick) {
        if (requirements == null || requirements.isEmpty()) {
            return List.of();
        }
        return requirements.stream().filter(requirement -> requirement instanceof Requirement.PerTick
                || run == null || run.triggerTime(requirement) <= 0
                || run.triggerTime(requirement) <= currentTick)
                .toList();
    }

    /** Consume triggered inputs whose trigger time is {@code tick}. */
    public static String processTriggeredInputs(List<Requirement> requirements, RecipeCraftingContext run,
                                                MachineContext context, int parallelism, int tick,
                                                IntPredicate hasTriggered,
                                                IntConsumer markTriggered) {
        setParallelism(requirements, parallelism);
        for (int index = 0; index < requirements.size(); index++) {
            Requirement requirement = requirements.get(index);
            int triggerTime = run == null ? requirement.getTriggerTime() : run.triggerTime(requirement);
            // Only INPUT, non-per-tick requirements whose trigger time equals this exact tick are
            // taken here. A time of zero or less is consumed at start by tryStart instead.
            if (triggerTime <= 0
                    || triggerTime != tick
                    || requirement instanceof Requirement.PerTick
                    || requirement.getIOType() != IOType.INPUT
                    || (!requirement.isTriggerRepeatable() && hasTriggered.test(index))) {
                continue;
            }
            if (!requirement.canStart(context)
                    || (requirement instanceof Requirement.Parallelizable parallelizable
                    && parallelizable.getMaxParallelism(context, Math.max(1, parallelism), List.of(requirement)) < Math.max(1, parallelism))
                    || !consumeInputs(List.of(requirement), context, parallelism)) {
                return failureKey(requirement, null);
            }
            markTriggered.accept(index);
        }
        return null;
    }

    /** The output-space failure key for {@code requirement}. */
    public static String outputSpaceKey(Requirement requirement) {
        // A requirement with no IO type is treated as an output, so its key ends in ".space".
        return failureKey(requirement, requirement.getIOType() == null ? "output" : null);
    }

    /** The {@code craftcheck.failure.<path>.<io>[.space]} key a failing requirement reports,
     *  built from the path of its type id. {@code ioOverride}, when set, replaces the
     *  requirement's own direction. */
    private static String failureKey(Requirement requirement, String ioOverride) {
        String typeId = requirement.typeId();
        int colon = typeId.indexOf(':');
        String path = colon < 0 ? typeId : typeId.substring(colon + 1);
        if (requirement instanceof RequirementIngredientArray) {
            path = "item";
        }
        String io = ioOverride != null ? ioOverride
                : requirement.getIOType() == null ? "output" : requirement.getIOType().name().toLowerCase(Locale.ROOT);
        String key = "craftcheck.failure." + path + "." + io;
        return "output".equals(io) ? key + ".space" : key;
    }

    /** The key a refusal for want of energy reports, whether the shortfall is discovered
     *  between ticks or inside one. */
    public static String energyFailureKey(MachineRecipe recipe) {
        for (Requirement requirement : recipe.requirements()) {
            if (requirement instanceof RequirementEnergy energy && energy.getIOType() == IOType.INPUT) {
                return failureKey(requirement, null);
            }
        }
        // With no INPUT energy requirement, a throwaway zero-draw requirement is built just so the
        // key has the same shape.
        return failureKey(
                new garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy(IOType.INPUT, 0),
                null);
    }

    /**
     * The checks run in this order: each batch type once, then fluid outputs, then item outputs.
     * The first failure key found is returned, and null means every output of every copy fits.
     */
    public static String outputAllocationFailure(MachineContext context, List<Requirement> outputs, int parallelism) {
        int copies = Math.max(1, parallelism);
        HashSet<String> checkedBatchTypes = new HashSet<>();
        for (Requirement r : outputs) {
            if (!(r instanceof Requirement.PerTick) && r instanceof BatchIORequirement br
                    && checkedBatchTypes.add(r.typeId())) {
                String failure = br.outputFailure(context, outputs, copies);
                if (failure != null) return failure;
            }
        }
        // Several fluid outputs can target one physical tank without being one recipe entry.
        // Track reservations by IFluidHandler instance so simulation sees the cumulative occupancy.
        IdentityHashMap<IFluidHandler, Map<Integer, FluidStack>> fluidReserved =
                new IdentityHashMap<>();
        for (Requirement requirement : outputs) {
            if (requirement.getIOType() == IOType.OUTPUT && requirement.isIgnoreOutputCheck()) {
                continue;
            }
            if (requirement instanceof RequirementFluid fluid
                    && fluid.getIOType() == IOType.OUTPUT && fluid.isResolvable()) {
                // The amount is multiplied by the copy count unless the output ignores
                // parallelism. For example, 250 mB at 4 copies needs 1000 mB.
                int batch = fluid.getAmount() * (fluid.isParallelizeUnaffected() ? 1 : copies);
                if (batch <= 0) {
                    continue;
                }
                FluidStack probe = fluid.asStack();
                MachineContext scoped = context.forSelector(fluid.getSelectorTag());
                int fits = RequirementFluid.outputRoomFor(scoped, new FluidStack(probe, batch), batch, fluidReserved);
                // A fluid output that is not guaranteed never blocks completion, however little
                // fits.
                if (fits < batch && fluid.isGuaranteed()) {
                    return outputSpaceKey(requirement);
                }
            }
        }
        return ItemOutputPlan.failure(context, outputs, copies);
    }

    /* ----------------------------------------------------------------- plumbing */

    /**
     * Whether every requirement of {@code recipe} holds, with {@code machine}'s active
     * modifiers applied.
     */
    public static boolean satisfies(MachineRecipe recipe, DynamicMachine machine, MachineContext context, boolean checkFinish) {
        // A null machine means no modifiers at all are applied.
        return satisfies(recipe, RecipeCraftingContext.withModifiers(recipe, activeModifiers(machine, context), context), context, checkFinish);
    }

    /**
     * The crafting-entry check, bracketed by {@link RecipeCheckEvent}s when a controller is
     * present; a failure flagged on the end event rejects the recipe.
     */
    public static boolean satisfies(MachineRecipe recipe, RecipeCraftingContext run, MachineContext context, boolean checkFinish) {
        // Without a controller at the position no check events fire. Otherwise the END event's
        // failure flag overrides the result.
        TileController checkController = context.getLevel().m_7702_(context.getControllerPos()) instanceof TileController c ? c : null;
        if (checkController == null) {
            return checkFinish ? run.canFinish(context) : run.canStart(context);
        }
        RecipeCheckEvent startCheck = new RecipeCheckEvent(checkController, run, Phase.START);
        startCheck.postEvent();
        boolean satisfied = checkFinish ? run.canFinish(context) : run.canStart(context);
        RecipeCheckEvent endCheck = new RecipeCheckEvent(checkController, run, Phase.END);
        endCheck.postEvent();
        return endCheck.isFailure() ? false : satisfied;
    }

    /** Stamp every parallelizable requirement with the final effective parallelism for this craft. */
    public static void setParallelism(List<Requirement> requirements, int parallelism) {
        for (Requirement requirement : requirements) {
            if (requirement instanceof Requirement.Parallelizable parallelizable) {
                parallelizable.setParallelism(parallelism);
            }
        }
    }

    /** The controller's facing, defaulting to NORTH when it can't be read. */
    public static Direction facingOf(TileController controller) {
        BlockState state = controller.m_58900_();
        return state.m_61138_(BlockController.FACING) ? state.m_61143_(BlockController.FACING) : Direction.NORTH;
    }

    /** The machine's internal parallelism PLUS every parallel controller component's,
     *  capped at the machine's maximum. A non-parallelizable machine runs {@code 1}. */
    public static int machineParallelism(DynamicMachine machine, MachineContext context) {
        if (machine == null || !machine.isParallelizable()) {
            return 1;
        }
        // Summed as a long: several large component values would overflow an int.
        long parallelism = Math.max(0, machine.getInternalParallelism());
        int ceiling = Math.max(1, machine.getMaxParallelism());
        if (parallelism >= ceiling) {
            return ceiling;
        }
        for (BlockPos componentPos : context.getComponentPositions()) {
            if (context.getLevel().m_7702_(componentPos) instanceof TileParallelController pc) {
                parallelism += pc.getParallelism();
                // Once the running total reaches the cap nothing after it can change the result.
                if (parallelism >= ceiling) {
                    return ceiling;
                }
            }
        }
        // Never below 1, so a machine whose components add nothing still runs single copies.
        return (int) Math.max(1L, parallelism);
    }

    /**
     * The parallelism a craft of {@code recipe} can run at: the starting value (1 for a
     * non-parallelized recipe), reduced by what each parallelizable requirement can supply.
     * Returns 0 when a requirement cannot supply a single copy.
     */
    public static int effectiveParallelism(MachineRecipe recipe, List<Requirement> requirements, MachineContext context, int startingParallelism) {
        int parallelism = recipe.parallelized() ? startingParallelism : 1;
        int resolved = parallelism;
        if (parallelism <= 1) {
            Modularmachinery.LOG.info("[MMCE] parallelism {} for recipe {} (no parallel controller, or the machine declares none)", parallelism, recipe.registryName());
        }
        for (Requirement requirement : requirements) {
            if (!(requirement instanceof Requirement.Parallelizable parallelizable)) {
                continue;
            }
            int before = resolved;
            resolved = parallelizable.getMaxParallelism(context, resolved, requirements);
            if ((resolved <= 0) || (resolved < before && before > 1)) {
                Modularmachinery.LOG.info("[MMCE] parallelism {} reduced to {} by requirement {}", before, resolved, requirement.typeId());
            }
            if (resolved <= 0) {
                break;
            }
        }
        if (resolved <= 0) {
            return 0;
        }
        setParallelism(requirements, resolved);
        // resolved is already positive here.
        return Math.max(1, resolved);
    }

    /**
     * Consume the machine's inputs for one craft. Returns {@code false} if any requirement
     * can no longer be taken (the caller then leaves the recipe un-started).
     */
    public static boolean consumeInputs(List<Requirement> requirements, MachineContext context, int parallelism) {
        // The steps run in this order: plan each batch type once, plan the fluids, run the item
        // plan when one is needed, extract directly, run the fluid plan, then run the batch plans.
        // The batch plans are all built before anything is taken.
        LinkedHashMap<String, BatchIORequirement.Plan> batchPlans = new LinkedHashMap<>();
        for (Requirement r : requirements) {
            if (!(r instanceof Requirement.PerTick) && r instanceof BatchIORequirement br
                    && !batchPlans.containsKey(r.typeId())) {
                BatchIORequirement.Plan plan = br.planInputs(context, requirements, parallelism);
                if (!plan.valid()) return false;
                batchPlans.put(r.typeId(), plan);
            }
        }
        FluidInputPlan fluidPlan = FluidInputPlan.required(requirements) ? FluidInputPlan.plan(context, requirements, parallelism) : null;
        if (fluidPlan != null && !fluidPlan.valid()) {
            return false;
        }
        // When an item plan is needed, every item input goes through it and direct extraction is
        // skipped.
        boolean hasTools = ItemInputPlan.requiresPlan(requirements);
        if (hasTools) {
            ItemInputPlan planned = ItemInputPlan.plan(context, requirements, parallelism, true);
            if (!planned.valid() || !planned.execute()) {
                return false;
            }
        }
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementItem item && item.getIOType() == IOType.INPUT) {
                if (!hasTools && !extract(item, context, parallelism)) {
                    return false;
                }
            } else if (requirement instanceof RequirementFluid fluid && fluid.getIOType() == IOType.INPUT) {
                // Without a shared fluid plan each fluid input is consumed directly.
                if (fluidPlan == null && !fluid.consume(context)) {
                    return false;
                }
            }
        }
        if (fluidPlan != null && !fluidPlan.execute()) {
            return false;
        }
        for (BatchIORequirement.Plan plan : batchPlans.values()) {
            if (!plan.execute()) return false;
        }
        return true;
    }

    /** Extract {@code amount x parallelism} items matching {@code requirement} from INPUT hatches. */
    private static boolean extract(RequirementItem requirement, MachineContext context, int parallelism) {
        // A keyed requirement reads its selected component's hatches.
        context = context.forSelector(requirement.getSelectorTag());
        // For example, 4 items at parallelism 3 gives 12, taken handler by handler and slot by
        // slot until none are left.
        int remaining = requirement.getAmount() * (requirement.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
        List<IItemHandler> handlers = context.capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.INPUT);
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (requirement.matches(context, stack)) {
                    ItemStack taken = handler.extractItem(slot, remaining, false);
                    remaining -= taken.m_41613_();
                }
            }
        }
        return remaining <= 0;
    }

    /**
     * Traces, once per recipe, the input energy storages seen when the recipe stalls for energy.
     */
    private static void traceEnergyRefusal(MachineRecipe recipe, MachineContext context, TileController controller) {
        // Once per recipe name per process, and only under TRACE.
        if (!TRACE || !energyRefusalsReported.add(recipe.registryName())) {
            return;
        }
        try {
            List<IEnergyStorage> storages = context.capabilities(ForgeCapabilities.ENERGY, MachineContext.ComponentKind.INPUT);
            StringBuilder sb = new StringBuilder();
            sb.append("energy refusal: recipe='").append(recipe.registryName()).append("' at ").append(controller.m_58899_())
                    .append(" progress ").append(controller.getRecipeTicks()).append('/').append(controller.getRecipeDuration())
                    .append(" inputStorages=").append(storages.size());
            for (IEnergyStorage storage : storages) {
                sb.append(" [stored=").append(storage.getEnergyStored())
                        .append(" max=").append(storage.getMaxEnergyStored())
                        .append(" canExtract=").append(storage.canExtract()).append(']');
            }
            for (Requirement r : recipe.requirements()) {
                if (r instanceof RequirementEnergy e && e.getIOType() == IOType.INPUT) {
                    sb.append(" needed/tick=").append(e.getEnergyPerTick()).append(" shortfallTotal=").append(e.getEnergyPerTick());
                }
            }
            trace(sb.toString());
        } catch (RuntimeException ex) {
            trace("energy refusal for '{}': diagnostic failed: {}", recipe.registryName(), ex.toString());
        }
    }

    public static String processPerTick(MachineRecipe recipe, List<Requirement> requirements, MachineContext context, int parallelism, boolean complete) {
        if (complete) {
            return null;
        }
        // Without fluid-rate, selector, energy-output or per-tick requirements only input
        // energy is drawn, the direct way.
        boolean hasFluidRate = requirements.stream().anyMatch(requirement -> requirement instanceof RequirementFluidPerTick);
        boolean hasSelector = requirements.stream()
                .anyMatch(requirement -> requirement.getSelectorTag() != null);
        boolean hasEnergyOutput = requirements.stream()
                .anyMatch(requirement -> requirement instanceof RequirementEnergy && requirement.getIOType() == IOType.OUTPUT);
        List<Requirement.PerTick> perTick = requirements.stream()
                .filter(Requirement.PerTick.class::isInstance)
                .map(Requirement.PerTick.class::cast)
                .toList();
        // The fast path applies only when there is no fluid rate, selector, energy output or
        // per-tick requirement.
        if (!hasFluidRate && !hasSelector && !hasEnergyOutput && perTick.isEmpty()) {
            // The failure reason is returned, not posted; the caller reports it.
            return consumeEnergyTick(recipe, requirements, context, parallelism) ? null : energyFailureKey(recipe);
        }
        for (Requirement.PerTick requirement : perTick) {
            requirement.resetIOTick(context);
            // Every per-tick requirement is reset and then restarted at factor 1.0 before any
            // planning.
            requirement.startIOTick(context, 1.0F);
        }
        // Plan the shared fluid inventory once for the whole tick, so one starved fluid rejects
        // the tick without allocating sibling paths against one another.
        FluidTickIO.Plan fluids = FluidTickIO.plan(context, requirements, parallelism);
        // A starved fluid rejects the whole tick before any other resource is planned.
        if (fluids.failure() != null) {
            resetPerTick(perTick, context);
            return fluids.failure();
        }
        // Mekanism gas is planned as one transaction spanning every gas requirement in this run.
        Object gases = null;
        // Gas is planned only when Mekanism is loaded. Any reflective failure is reported as a gas
        // input failure and resets the per-tick state.
        if (ModList.get().isLoaded("mekanism")) {
            try {
                Class<?> plan = Class.forName("garsavel.modularmachinery.integration.mekanism.GasTickIO");
                gases = plan.getMethod("plan", MachineContext.class, List.class, int.class)
                        .invoke(null, context, requirements, parallelism);
                if (!(Boolean) gases.getClass().getMethod("valid").invoke(gases)) {
                    resetPerTick(perTick, context);
                    return (String) gases.getClass().getMethod("failure").invoke(gases);
                }
            } catch (ReflectiveOperationException ignored) {
                resetPerTick(perTick, context);
                return "craftcheck.failure.gas.input";
            }
        }
        // One tick plan per extension type id, shared by every requirement of that type.
        LinkedHashMap<String, TickBatchRequirement.TickPlan> extensionTicks = new LinkedHashMap<>();
        for (Requirement.PerTick requirement : perTick) {
            if (requirement instanceof TickBatchRequirement batch
                    && !extensionTicks.containsKey(requirement.typeId())) {
                TickBatchRequirement.TickPlan plan = batch.planTick(context, requirements, parallelism);
                if (!plan.valid()) {
                    resetPerTick(perTick, context);
                    return plan.failure();
                }
                extensionTicks.put(requirement.typeId(), plan);
            }
        }
        // The map holds what earlier INPUT energy requirements already reserved on each hatch, so
        // two requirements drawing from one hatch are not both promised the same energy. For
        // example, a hatch holding 500 with two requirements of 300 each: the first reserves 300,
        // the second sees 200 of room and must find the other 100 on another hatch or fail.
        LinkedHashMap<TileEnergyHatch, Integer> energyDraws = new LinkedHashMap<>();
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementEnergy energy && energy.getIOType() == IOType.INPUT) {
                // Reserve the whole draw across the selected hatches before anything is taken.
                long remaining = (long) Math.max(0, energy.getEnergyPerTick())
                        * (energy.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
                for (TileEnergyHatch hatch : context.forSelector(energy.getSelectorTag()).internalEnergyHatches()) {
                    // A hatch with no IO type is accepted both for drawing and for filling.
                    if (hatch.getIOType() != IOType.INPUT && hatch.getIOType() != null) {
                        continue;
                    }
                    int reserved = energyDraws.getOrDefault(hatch, 0);
                    // The simulated call reports what the hatch could give. What is already
                    // reserved on it is subtracted from that.
                    int room = hatch.consumeInternal(Integer.MAX_VALUE, true) - reserved;
                    int take = (int) Math.min(remaining, Math.max(0, room));
                    if (take > 0) {
                        energyDraws.put(hatch, reserved + take);
                    }
                    remaining -= take;
                    if (remaining == 0) {
                        break;
                    }
                }
                if (remaining > 0) {
                    resetPerTick(perTick, context);
                    return energyFailureKey(recipe);
                }
            }
        }
        LinkedHashMap<TileEnergyHatch, Integer> energyFills = new LinkedHashMap<>();
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementEnergy energy && energy.getIOType() == IOType.OUTPUT) {
                long remaining = (long) Math.max(0, energy.getEnergyPerTick())
                        * (energy.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
                for (TileEnergyHatch hatch : context.forSelector(energy.getSelectorTag()).internalEnergyHatches()) {
                    if (hatch.getIOType() != IOType.OUTPUT && hatch.getIOType() != null) {
                        continue;
                    }
                    int prior = energyFills.getOrDefault(hatch, 0);
                    int room = Math.max(0, hatch.produceInternal(Integer.MAX_VALUE, true) - prior);
                    int take = (int) Math.min(remaining, room);
                    if (take > 0) {
                        energyFills.put(hatch, prior + take);
                        remaining -= take;
                    }
                    if (remaining == 0) {
                        break;
                    }
                }
                // An output that ignores the output check runs even when the hatches cannot take
                // all of it.
                if (remaining > 0 && !energy.isIgnoreOutputCheck()) {
                    resetPerTick(perTick, context);
                    return "craftcheck.failure.energy.output.space";
                }
            }
        }
        // Apply in a fixed order only after every resource has planned successfully.
        energyDraws.forEach((hatch, amount) -> hatch.consumeInternal(amount, false));
        if (!fluids.execute()) {
            resetPerTick(perTick, context);
            return "craftcheck.failure.fluid.input";
        }
        try {
            if (gases != null && !(Boolean) gases.getClass().getMethod("execute").invoke(gases)) {
                resetPerTick(perTick, context);
                return "craftcheck.failure.gas.input";
            }
        } catch (ReflectiveOperationException ignored) {
            resetPerTick(perTick, context);
            return "craftcheck.failure.gas.input";
        }
        for (TickBatchRequirement.TickPlan plan : extensionTicks.values()) {
            if (!plan.execute()) {
                resetPerTick(perTick, context);
                return plan.failure() == null ? "craftcheck.failure.component" : plan.failure();
            }
        }
        energyFills.forEach((hatch, amount) -> hatch.produceInternal(amount, false));
        // Fluid rate, extension batch and gas per-tick requirements were applied through their
        // plans above and are skipped here. Gas is recognised only by its type id.
        for (Requirement.PerTick requirement : perTick) {
            if (requirement instanceof RequirementFluidPerTick
                    || requirement instanceof TickBatchRequirement
                    || "modularmachinery:gas_pertick".equals(requirement.typeId())) {
                continue;
            }
            String failure = requirement.doIOTick(context, parallelism);
            if (failure != null) {
                resetPerTick(perTick, context);
                return failure;
            }
        }
        // End per-tick state only once every resource above has been accepted.
        for (Requirement.PerTick requirement : perTick) {
            // Each per-tick requirement's state is ended only after everything was accepted. The
            // first failure here is returned without resetting the rest.
            String failure = requirement.resetIOTick(context);
            if (failure != null) {
                return failure;
            }
        }
        return null;
    }

    private static void resetPerTick(List<Requirement.PerTick> requirements, MachineContext context) {
        for (Requirement.PerTick requirement : requirements) {
            requirement.resetIOTick(context);
        }
    }

    /**
     * Draw the recipe's per-tick input energy from its energy hatches. Recipes with selector
     * or energy-output requirements go through {@link #processPerTick} instead.
     */
    public static boolean consumeEnergyTick(MachineRecipe recipe, MachineContext context, int parallelism) {
        return consumeEnergyTick(recipe, recipe.requirements(), context, parallelism);
    }

    private static boolean consumeEnergyTick(MachineRecipe recipe, List<Requirement> requirements, MachineContext context, int parallelism) {
        // Selector or energy output requirements take the full processPerTick path, with
        // completion forced off.
        if (requirements.stream().anyMatch(r -> r.getSelectorTag() != null
                || r instanceof RequirementEnergy && r.getIOType() == IOType.OUTPUT)) {
            return processPerTick(recipe, requirements, context, parallelism, false) == null;
        }
        // The whole tick's draw is first simulated on the usable hatches; nothing is taken unless
        // all of it is there.
        long tickDraw = requirements.stream()
                .filter(r -> r instanceof RequirementEnergy && r.getIOType() == IOType.INPUT)
                .map(RequirementEnergy.class::cast)
                .mapToLong(energy -> (long) energy.getEnergyPerTick() * (energy.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism)))
                .sum();
        if (context.forSelector(null).internalEnergyHatches().stream()
                .filter(hatch -> hatch.getIOType() == IOType.INPUT || hatch.getIOType() == null)
                .mapToLong(hatch -> hatch.consumeInternal(Integer.MAX_VALUE, true)).sum() < tickDraw) {
            return false;
        }
        boolean sawEnergyRequirement = false;
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementEnergy energy && energy.getIOType() == IOType.INPUT) {
                sawEnergyRequirement = true;
                // A keyed requirement draws from its component's buffers, an unkeyed one from
                // the default ones.
                MachineContext selected = context.forSelector(energy.getSelectorTag());

                List<IEnergyStorage> storages = selected.capabilities(ForgeCapabilities.ENERGY, MachineContext.ComponentKind.INPUT);
                // Traced for the first energy lookup in the whole process, not once per machine.
                if (TRACE && !energyReported) {
                    energyReported = true;
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append("energy lookup: ").append(storages.size()).append(" INPUT storage(s) of ")
                                .append(context.getComponentPositions().size()).append(" component(s)");
                        for (IEnergyStorage storage : storages) {
                            sb.append(" [stored=").append(storage.getEnergyStored())
                                    .append(" max=").append(storage.getMaxEnergyStored())
                                    .append(" canExtract=").append(storage.canExtract())
                                    .append(" canReceive=").append(storage.canReceive()).append(']');
                        }
                        int anyCount = context.capabilities(ForgeCapabilities.ENERGY, MachineContext.ComponentKind.ANY).size();
                        sb.append("; ANY-direction=").append(anyCount)
                                .append("; needed/tick=").append(energy.getEnergyPerTick());
                        trace(sb.toString());
                    } catch (Throwable t) {
                        trace("energy diagnostic threw: {}", t.toString());
                    }
                }
                // The amount is multiplied by the parallelism unless the requirement ignores it.
                // Each hatch is asked only for what is still missing.
                int remaining = energy.getEnergyPerTick() * (energy.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
                int drawn = 0;
                for (TileEnergyHatch hatch : selected.internalEnergyHatches()) {
                    if (hatch.getIOType() != IOType.INPUT && hatch.getIOType() != null) {
                        continue;
                    }
                    drawn += hatch.consumeInternal(remaining - drawn, false);
                    if (drawn >= remaining) {
                        break;
                    }
                }
                remaining -= drawn;
                if (remaining > 0) {
                    return false;
                }
            }
        }
        if (!sawEnergyRequirement && TRACE) {
            trace("recipe '{}' has no INPUT energy requirement", recipe.registryName());
        }
        return true;
    }

    /**
     * Produce every item and fluid output, rolling the declared chance for item outputs.
     */
    public static void emitOutputs(MachineRecipe recipe, List<Requirement> requirements, MachineContext context, int parallelism) {
        boolean guaranteedOutput = false;
        // A guaranteed result from the chance event makes every chance-based item and random
        // output be produced.
        TileController chanceController = context.getLevel().m_7702_(context.getControllerPos()) instanceof TileController c ? c : null;
        if (chanceController != null) {
            ResultChanceCreateEvent chanceEvent = new ResultChanceCreateEvent(chanceController, new RecipeCraftingContext(recipe), 1.0F, Phase.END);
            chanceEvent.postEvent();
            guaranteedOutput = chanceEvent.isGuaranteed();
        }
        // Fluid outputs are emitted first and are never chance-rolled here.
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementFluid fluid
                    && fluid.getIOType() == IOType.OUTPUT && fluid.isResolvable()) {
                int placed = fluid.produce(context);
                if (placed < fluid.getAmount()) {
                    // Room was confirmed before emitting, so a shortfall means the machine's
                    // contents changed in between.
                    Modularmachinery.LOG.warn("[MMCE] machine has room for only {}/{}mB of {} \u2014the remainder is lost; the machine's contents changed mid-craft",
                            placed, fluid.getAmount(), fluid.getRawId());
                } else {
                    trace("emit {}mB of {}", placed, fluid.getRawId());
                }
            }
        }
        // Batch outputs of one type are planned and committed together.
        HashSet<String> committedOutputGroups = new HashSet<>();
        // Requirements that check output space go before those that ignore it.
        for (Requirement requirement : requirements.stream()
                .sorted(Comparator.comparing(Requirement::isIgnoreOutputCheck)).toList()) {
            if (requirement instanceof Requirement.PerTick || !(requirement instanceof BatchIORequirement br)
                    || requirement.getIOType() != IOType.OUTPUT
                    || committedOutputGroups.contains(requirement.typeId())) {
                continue;
            }
            // A null plan means the type is not grouped, and the requirement is produced on its
            // own.
            BatchIORequirement.Plan grouped = br.planOutputs(context, requirements, parallelism);
            if (grouped != null) {
                committedOutputGroups.add(requirement.typeId());
                if (!grouped.execute()) {
                    Modularmachinery.LOG.warn("[MMCE] Could not commit grouped output for {}", requirement.typeId());
                }
                continue;
            }
            int produced = br.produce(context, parallelism);
            trace("emit extension batch {} units for {}", produced, requirement.typeId());
        }
        for (Requirement requirement : requirements) {
            if (requirement instanceof RequirementIngredientArray array && array.getIOType() == IOType.OUTPUT) {
                emitRandomItems(array, context, parallelism, guaranteedOutput);
                continue;
            }
            if (requirement instanceof RequirementItem item && item.getIOType() == IOType.OUTPUT) {
                ItemStack stack = item.outputStack(context);
                if (stack.m_41619_()) continue;
                if (!guaranteedOutput && !item.isGuaranteed()) {
                    // Fixed at 0.0 under selfTest so every chance output is produced deterministically.
                    float roll = TRACE ? 0.0f : ThreadLocalRandom.current().nextFloat();
                    trace("emit '{}' chance={} roll={} (forced to 0 under selfTest for determinism)",
                            item.getRawId(), item.getChance(), roll);
                    // An output is produced when the roll is at or below its chance. Under
                    // selfTest the roll is 0, so even a chance of 0 is produced.
                    if (roll > item.getChance()) {
                        trace("emit '{}' skipped: roll {} > chance {}", item.getRawId(), roll, item.getChance());
                        continue;
                    }
                }
                trace("emit '{}': amount={} stack={} chance={}", item.getRawId(), item.getAmount(),
                        stack.m_41613_() + "x " + item.getRawId(), item.getChance());
                List<IItemHandler> handlers = context.forSelector(item.getSelectorTag())
                        .capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.OUTPUT);
                trace("emit '{}': {} OUTPUT item handler(s)", item.getRawId(), handlers.size());
                // The amount is multiplied in a long and then clamped to the int range. For
                // example, 64 at parallelism 3 gives 192.
                long remainingLong = item.outputAmount(context) * (item.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
                int remaining = (int) Math.min(Integer.MAX_VALUE, Math.max(0, remainingLong));
                // A negative or zero computed output produces nothing.
                if (remaining <= 0) continue;
                for (IItemHandler handler : handlers) {
                    ItemStack rest = stack.m_255036_(remaining);
                    for (int slot = 0; slot < handler.getSlots() && !rest.m_41619_(); slot++) {
                        ItemStack wouldAccept = handler.insertItem(slot, rest, false);
                        trace("  slot {}: offered {} accepted {}", slot, rest.m_41613_(),
                                rest.m_41613_() - wouldAccept.m_41613_());
                        rest = wouldAccept;
                    }
                    // After each handler, the count left over becomes the amount still to place.
                    remaining = rest.m_41613_();
                    if (remaining <= 0) break;
                }
                // Warn, don't throw: an obstructed output just doesn't fully fit.
                if (remaining <= 0) {
                    trace("emit '{}' complete", item.getRawId());
                    continue;
                }
                if (item.isGuaranteed()) {
                    Modularmachinery.LOG.warn("[MMCE] machine at output has no room for {} x {}; {} item(s) lost \u2014this means the machine's contents changed mid-craft",
                            item.getAmount(), item.getRawId(), remaining);
                } else {
                    Modularmachinery.LOG.warn("[MMCE] machine has no room for a rolled '{}' (chance={}); {} of {} item(s) not placed \u2014 a probabilistic output is not reserved room in advance, so freeing a slot lets the next craft have it",
                            item.getRawId(), item.getChance(), remaining, remaining);
                }
            }
        }
    }

    private static void emitRandomItems(RequirementIngredientArray array, MachineContext context,
                                        int parallelism, boolean guaranteedOutput) {
        // A chance of 0 or less never produces unless the result is guaranteed. Under selfTest the
        // roll is skipped, so any positive chance produces.
        if (!guaranteedOutput && (array.getChance() <= 0.0f || (!TRACE && ThreadLocalRandom.current().nextFloat() >= array.getChance()))) {
            return;
        }
        RequirementIngredientArray.Candidate candidate = array.chooseCandidate(context, parallelism);
        if (candidate == null) {
            return;
        }
        int candidateIndex = array.getCandidates().indexOf(candidate);
        RequirementItem item = candidate.outputItem();
        ItemStack stack = array.modifiedCandidateOutputStack(context, candidateIndex, item.asStack());
        if (stack.m_41619_()) {
            return;
        }
        long remaining = array.outputAmount(context, candidateIndex, candidate.rollAmount(TRACE))
                * (array.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
        if (remaining <= 0) {
            return;
        }
        MachineContext selected = context.forSelector(array.getSelectorTag());
        for (IItemHandler handler : selected.capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.OUTPUT)) {
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                int offer = (int) Math.min(Integer.MAX_VALUE, remaining);
                // The count placed is the amount offered minus what the slot handed back.
                remaining -= offer - handler.insertItem(slot, stack.m_255036_(offer), false).m_41613_();
            }
        }
        if (remaining > 0) {
            Modularmachinery.LOG.warn("[MMCE] random output inventory changed during insertion: {} x {} unplaced",
                    remaining, item.getRawId());
        }
    }

    /** The recipe whose name matches {@code name}, or {@code null}. */
    public static MachineRecipe findByName(List<MachineRecipe> candidates, String name) {
        if (name == null) return null;
        for (MachineRecipe recipe : candidates) {
            if (name.equals(recipe.registryName())) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * The names of the runnable recipes among {@code candidates} whose requirements hold
     * against the world as it currently stands, in list order. Nothing is consumed or advanced.
     */
    public static List<String> runnableRecipes(MachineContext context, List<MachineRecipe> candidates) {
        List<String> runnable = new ArrayList<>();
        for (MachineRecipe recipe : candidates) {
            // The null machine leaves every modifier out, including custom and upgrade ones. Check
            // events still fire when a controller is present.
            if (isRunnable(recipe) && satisfies(recipe, (DynamicMachine) null, context, true)) {
                runnable.add(recipe.registryName());
            }
        }
        return runnable;
    }
}
