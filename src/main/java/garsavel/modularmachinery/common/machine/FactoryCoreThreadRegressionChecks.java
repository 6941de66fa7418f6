/*
 * Checks a factory controller's recipe-search backoff and its core (preset) threads in a live
 * server level. It places a controller and an item input and output bus in a row, then drives the
 * controller directly and through its scheduler, which is called by reflection. Every check goes
 * through require, so the first mismatch stops the run with its message. The checks run in a fixed
 * order, and each depends on the state the previous ones leave, such as the core thread keeping
 * its progress across preset edits. The finally block restores the three positions whether the
 * checks pass or not.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class FactoryCoreThreadRegressionChecks {
    /**
     * Only static members are used, so instances are never needed.
     */
    private FactoryCoreThreadRegressionChecks() {
    }

    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        Block[] blocks = {
            RegistryBlocks.blockFactoryController.get(),
            RegistryBlocks.itemInputBus.get(),
            RegistryBlocks.itemOutputBus.get()
        };
        // Records the prior states and block entity data so the finally block can put them back.
        // Contents are emptied so that replacing a container drops nothing.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        BlockPos[] positions = new BlockPos[blocks.length];
        for (int index = 0; index < blocks.length; index++) {
            positions[index] = origin.m_7918_(index, 0, 0);
            before[index] = level.m_8055_(positions[index]);
            tags[index] = BlockDataSnapshot.take(level, positions[index]);
        }
        try {
            for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
                level.m_7731_(positions[blockIndex], blocks[blockIndex].m_49966_(), 3);
            }
            TileFactoryController factory = (TileFactoryController) level.m_7702_(origin);
            // A fresh controller must search at once with the base delay of 20; one failed search
            // then raises the delay to 25 and sets the retry counter to 1.
            require(factory.isRecipeSearchDue() && factory.currentRecipeSearchDelay() == 20,
                "factory did not begin with an immediate recipe search");
            factory.recordRecipeSearchResult(false);
            require(!factory.isRecipeSearchDue()
                    && factory.getRecipeSearchRetryCounter() == 1
                    && factory.currentRecipeSearchDelay() == 25,
                "factory search failure did not enter source backoff");
            // 24 counted ticks must leave the search pending and the 25th must make it due, which
            // pins the backoff to exactly 25 ticks.
            for (int tick = 0; tick < 24; tick++) {
                factory.countFactoryTick();
            }
            require(!factory.isRecipeSearchDue(), "factory search backoff fired too early");
            factory.countFactoryTick();
            require(factory.isRecipeSearchDue(), "factory search backoff did not fire at 25 ticks");
            factory.recordRecipeSearchResult(true);
            require(factory.getRecipeSearchRetryCounter() == 0 && !factory.isRecipeSearchDue(),
                "successful factory search did not reset retry state");
            factory.requestImmediateRecipeSearch();
            require(factory.isRecipeSearchDue(), "factory immediate search request was ignored");
            // Forming, unforming and renaming the machine must each clear a pending backoff, so
            // every case first records a failure to enter backoff.
            factory.setFormed(true);
            factory.recordRecipeSearchResult(false);
            require(!factory.isRecipeSearchDue() && factory.getRecipeSearchRetryCounter() == 1,
                "factory lifecycle reset setup did not enter backoff");
            factory.setFormed(false);
            require(factory.isRecipeSearchDue() && factory.getRecipeSearchRetryCounter() == 0,
                "unforming a factory kept stale search backoff");
            factory.setFormed(true);
            factory.recordRecipeSearchResult(false);
            factory.setMachineName("core_test");
            require(factory.isRecipeSearchDue() && factory.getRecipeSearchRetryCounter() == 0,
                "machine rebinding kept stale search backoff");
            // The cast gives the check direct slot writes, so coal can be placed without any
            // insertion logic.
            IItemHandlerModifiable input = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[1]))
                .getInventory();

            MachinePattern pattern = new MachinePattern();
            DynamicMachine machine = new DynamicMachine("core_test", "Core test", pattern);
            MachineContext context = new MachineContext(
                level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            // The buses become the machine's components directly, so the empty pattern never has
            // to match a structure.
            context.overrideComponentPositions(List.of(positions[1], positions[2]));

            // Two recipes target the "ore" thread, one targets "other" and one has an empty thread
            // name, so it can only run on a dynamic thread.
            MachineRecipe recipeA = recipe("core_a", "ore");
            MachineRecipe recipeB = recipe("core_b", "ore");
            MachineRecipe wrong = recipe("core_wrong", "other");
            MachineRecipe fallback = recipe("core_dynamic", "");
            machine.addCoreThreadPreset("ore", List.of("core_a"));
            // With the first argument at 0, no dynamic thread may exist, yet the "ore" core must
            // still appear and accept only core_a.
            factory.setFactoryCeiling(0, 4);
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            require(factory.getThreadCount() == 1 && factory.hasIdleThreadFor(recipeA),
                "zero dynamic ceiling suppressed core thread");
            require(!factory.hasIdleThreadFor(recipeB) && !factory.hasIdleThreadFor(wrong)
                    && !factory.hasIdleThreadFor(fallback),
                "core set/name exclusion was bypassed");
            input.setStackInSlot(0, new ItemStack(Items.f_42413_, 32));
            // startOneRecipe is looked up with getDeclaredMethod and made accessible, and it is
            // invoked with a null receiver, so it must be static.
            Method start = FactoryTicker.class.getDeclaredMethod(
                "startOneRecipe", TileFactoryController.class, DynamicMachine.class,
                MachineContext.class, List.class);
            start.setAccessible(true);
            // The excluded recipes come before core_a, so the check passes only if the scheduler
            // skips core_b (not in the set), core_wrong (other thread name) and core_dynamic (no
            // dynamic capacity) before it reaches core_a.
            start.invoke(null, factory, machine, context,
                List.of(recipeB, wrong, fallback, recipeA));
            FactoryRecipeThread core = factory.getFactoryRecipeThreadList().get(0);
            // Parallelism 4 with one coal per run consumes 4 of the 32 coal, which leaves 28.
            require(core.getRecipeName().equals("core_a") && core.getParallelism() == 4
                    && input.getStackInSlot(0).m_41613_() == 28,
                "core scheduler used excluded recipe or lost batch count");

            // A second start for the same recipe must neither add a thread nor take coal, so the
            // count stays at 28.
            start.invoke(null, factory, machine, context, List.of(recipeA));
            require(factory.getActiveThreadCount() == 1 && input.getStackInSlot(0).m_41613_() == 28,
                "same core recipe started a duplicate");
            // One tick of progress is recorded before the set is edited, so the check can see that
            // paid progress survives the switch to core_b.
            core.advanceRecipe();
            machine.addCoreThreadPreset("ore", List.of("core_b"));
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            require(core.getRecipeSet().equals(Set.of("core_b")) && core.getRecipeTicks() == 1
                    && core.getParallelism() == 4,
                "live set edit reset paid run or retained stale candidates");

            // This modifier doubles item inputs and is attached only through the preset's
            // permanent-modifier map, so the three-map sync is what must hand it to the running
            // core.
            RecipeModifier permanent = new RecipeModifier(
                "modularmachinery:item", IOType.INPUT, 2F, RecipeModifier.OPERATION_MULTIPLY, false);
            machine.addCoreThreadPreset(
                "ore", List.of("core_b"), Map.of("double_input", permanent), Map.of());
            factory.syncCoreThreadPresets(
                machine.getCoreThreadPresets(),
                machine.getCoreThreadPermanentModifiers(),
                machine.getCoreThreadSemiPermanentModifiers());
            require(core.getPermanentModifiers().get("double_input") == permanent
                    && core.activeModifiers().contains(permanent),
                "core permanent modifier was not attached or exposed to the run");

            // The controller's serialised data is loaded into a fresh controller at the same
            // position, and the restored core must keep its name, set, tick, parallelism and
            // modifier key.
            TileFactoryController copy = new TileFactoryController(origin, factory.m_58900_());
            copy.m_142466_(factory.m_5995_());
            FactoryRecipeThread restored = copy.getFactoryRecipeThreadList().get(0);
            require(restored.isPresetThread() && restored.getThreadName().equals("ore")
                    && restored.getRecipeSet().equals(Set.of("core_b"))
                    && restored.getRecipeTicks() == 1 && restored.getParallelism() == 4
                    && restored.getPermanentModifiers().containsKey("double_input"),
                "NBT/client update lost core identity, set, modifier or progress");

            // Raising the first ceiling argument to 1 allows one dynamic thread, so core_dynamic
            // starts beside the core for 2 active threads, and no further dynamic thread may be
            // idle.
            factory.setFactoryCeiling(1, 4);
            start.invoke(null, factory, machine, context, List.of(fallback));
            require(factory.getActiveThreadCount() == 2 && factory.getThreadCount() == 2,
                "active core consumed dynamic thread capacity");
            require(!factory.hasIdleThreadFor(fallback), "dynamic pool exceeded ceiling");
            // After finishing, the core idles through 220 ticks of cleanup alongside the
            // controller, and it must still be listed afterwards.
            core.finishRecipe();
            for (int idleTick = 0; idleTick < 220; idleTick++) {
                core.countIdleTick();
                factory.countFactoryTick();
                factory.cleanIdleThreads();
            }
            require(factory.getFactoryRecipeThreadList().contains(core),
                "idle core was cleaned up");
            // An empty preset set widens the core to every recipe whose thread name is "ore",
            // while "other" stays rejected.
            machine.addCoreThreadPreset("ore", List.of());
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            require(core.acceptsRecipe(recipeA) && core.acceptsRecipe(recipeB)
                    && !core.acceptsRecipe(wrong), "empty core set did not use all name-compatible recipes");

            // A sync with no presets must remove the core even while core_a is running, leaving
            // only the dynamic core_dynamic job.
            start.invoke(null, factory, machine, context, List.of(recipeA));
            factory.syncCoreThreadPresets(Map.of());
            require(factory.getThreadCount() == 1
                    && factory.getFactoryRecipeThreadList().stream()
                    .noneMatch(FactoryRecipeThread::isPresetThread),
                "removed running core survived preset deletion");
            require(factory.getFactoryRecipeThreadList().get(0).getRecipeName()
                    .equals("core_dynamic"), "preset removal damaged unrelated dynamic job");

            // Re-adding the preset must put the new core at index 0, ahead of the still-listed
            // dynamic job.
            machine.addCoreThreadPreset("ore", List.of("core_b"));
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            require(factory.getFactoryRecipeThreadList().get(0).isPresetThread(),
                "core was not listed before dynamic jobs");
            Modularmachinery.LOG.info(
                "[MMCE][regression] factory core pools/set/name/batch/NBT/update/idle/remove PASS");
        } finally {
            for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
                // Each position is restored from its own snapshot, so a failed check still leaves
                // the level as it was found.
                BlockDataSnapshot.restore(level, positions[blockIndex], before[blockIndex], tags[blockIndex]);
            }
        }
    }

    /**
     * Each recipe takes 1 coal and gives 1 diamond over 20 ticks, and only its name and thread
     * differ; an empty thread string marks a recipe that no core preset names.
     */
    private static MachineRecipe recipe(String name, String thread) {
        return new MachineRecipe("core_test", name, 20, List.of(
            new RequirementItem(IOType.INPUT, "minecraft:coal", 1),
            new RequirementItem(IOType.OUTPUT, "minecraft:diamond", 1)),
            null, false, -1, thread);
    }

    /**
     * An explicit AssertionError fails the run even when JVM assertions are disabled, which a
     * plain assert statement would not do.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
