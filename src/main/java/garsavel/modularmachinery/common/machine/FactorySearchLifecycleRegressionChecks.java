/*
 * Builds a one-controller factory in the level with an input bus and an output bus, then drives
 * recipe threads through start, tick, finish, failure, destruction and recipe-removal paths and
 * checks the recipe-search retry schedule. The recipe thread methods are reached by reflection and
 * called directly, while a probe input bus records what each dispatched machine event showed at
 * the moment it fired. Before each tick, the factory's search is marked as not due, so a due
 * search afterwards shows that the tick itself woke it. Blocks placed for the checks are put back
 * in the finally block even when a check throws.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.event.machine.MachineComponentTileNotifiable;
import garsavel.modularmachinery.common.event.machine.MachineEvent;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFailureEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFinishEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeTickEvent;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileItemInputBus;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class FactorySearchLifecycleRegressionChecks {

    private FactorySearchLifecycleRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The three blocks are placed in a row along x from the origin: the controller at offset
        // 0, the input bus at 1 and the output bus at 2.
        Block[] blocks = new Block[3];
        blocks[0] = (Block) RegistryBlocks.blockFactoryController.get();
        blocks[1] = (Block) RegistryBlocks.itemInputBus.get();
        blocks[2] = (Block) RegistryBlocks.itemOutputBus.get();
        // Captured before anything is placed, so the finally block can restore exactly what was
        // there. Contents are emptied so that replacing a container drops nothing.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            before[i] = level.m_8055_(origin.m_7918_(i, 0, 0));
            tags[i] = BlockDataSnapshot.take(level, origin.m_7918_(i, 0, 0));
        }
        try {
            for (int i = 0; i < blocks.length; i++) {
                level.m_7731_(origin.m_7918_(i, 0, 0), blocks[i].m_49966_(), 3);
            }
            // The probe is built for the input-bus position and handed to the level in place of
            // the plain bus, so events dispatched to that component position reach its listener.
            TileFactoryController factory = (TileFactoryController) level.m_7702_(origin);
            EventInputBus probe = new EventInputBus(origin.m_7918_(1, 0, 0), level.m_8055_(origin.m_7918_(1, 0, 0)));
            level.m_151523_(probe);
            TileItemBus output = (TileItemBus) level.m_7702_(origin.m_7918_(2, 0, 0));
            probe.output = output;
            MachinePattern pattern = new MachinePattern();
            DynamicMachine machine = new DynamicMachine("factory_lifecycle_test", "Factory lifecycle", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            // The context and the factory get the same two positions, so the thread ticking and
            // the event dispatch both see the probe and the output bus.
            context.overrideComponentPositions(List.of(probe.m_58899_(), output.m_58899_()));
            factory.setBoundPositions(List.of(probe.m_58899_(), output.m_58899_()));
            // The checks rely on these ceiling values to give a parallelism of 4, which the next
            // assertion and the output count of 4 depend on.
            factory.setFactoryCeiling(1, 4);
            probe.getInventory().insertItem(0, new ItemStack(Items.f_42413_, 32), false);
            MachineRecipe recipe = new MachineRecipe(machine.getRegistryName(), "factory_lifecycle_recipe", 2,
                    List.of(new RequirementItem(IOType.INPUT, "minecraft:coal", 1), new RequirementItem(IOType.OUTPUT, "minecraft:diamond", 1)),
                    null, false, -1, "");
            // setAccessible lets these two static methods be invoked with a null receiver,
            // whatever their declared access.
            Method start = FactoryTicker.class.getDeclaredMethod("startOneRecipe", TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            Method tick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            start.setAccessible(true);
            tick.setAccessible(true);
            start.invoke(null, factory, machine, context, List.of(recipe));
            // Every later start reuses this same thread object, and the checks read its state
            // directly, so the first idle thread must be the one that is reused.
            FactoryRecipeThread thread = (FactoryRecipeThread) factory.getFactoryRecipeThreadList().get(0);
            require(thread.getParallelism() == 4, "lifecycle test lost machine batch multiplier");
            // A multiply-by-1.0 duration modifier leaves the two-tick recipe length unchanged; it
            // exists only so the finish listener can see that semi-permanent modifiers are still
            // present when finish fires.
            thread.addSemiPermanentModifier("finish_observable",
                    new RecipeModifier("modularmachinery:duration", IOType.INPUT, 1.0F, RecipeModifier.OPERATION_MULTIPLY, false));
            factory.recordRecipeSearchResult(false);
            // The recipe duration is 2, so the first tick leaves the run unfinished and the second
            // completes it.
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(probe.finishes == 0 && !factory.isRecipeSearchDue(),
                    "unfinished run woke search or fired finish");
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(probe.finishes == 1 && probe.sawCompletedRun && probe.sawOutputs && probe.sawModifier,
                    "finish listener did not observe completed recipe, batch outputs and uncleared modifiers");
            require(probe.finishContext != null && probe.finishContext.getRecipe() == recipe,
                    "completed recipe context was absent from real finish dispatch");
            require(thread.isIdle() && thread.getSemiPermanentModifiers().isEmpty()
                    && factory.isRecipeSearchDue(), "completion did not release thread, clear semi-permanent modifiers and wake search");
            // One output per run times parallelism 4 gives 4 items, matching what the listener
            // counted during the finish event.
            require(output.getInventory().getStackInSlot(0).m_41613_() == 4,
                    "batch outputs differ from listener observation");
            start.invoke(null, factory, machine, context, List.of(recipe));
            factory.recordRecipeSearchResult(false);
            // An empty recipe list stands in for a reload that removed the running recipe; the
            // thread must go idle without a finish event.
            tick.invoke(null, thread, factory, machine, context, List.of());
            require(thread.isIdle() && factory.isRecipeSearchDue() && probe.finishes == 1,
                    "recipe reload removal did not wake search, or falsely reported completion");
            start.invoke(null, factory, machine, context, List.of(recipe));
            factory.recordRecipeSearchResult(false);
            // Passing true to setFailed on the START tick asks for destruction, so no failure
            // event is expected.
            probe.destroyAtStart = true;
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(thread.isIdle() && factory.isRecipeSearchDue() && probe.failures == 0,
                    "tick-event destruction failed to wake search or emitted failure for an already empty thread");
            probe.destroyAtStart = false;
            start.invoke(null, factory, machine, context, List.of(recipe));
            factory.recordRecipeSearchResult(false);
            // Passing false to setFailed routes through the failure event instead, and the probe's
            // failure handler then requests destruction itself.
            probe.failAtStart = true;
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(thread.isIdle() && factory.isRecipeSearchDue() && probe.failures == 1
                    && probe.sawFailureContext,
                    "failure-event destruction lost active context or did not wake the released thread");
            // Refreshing with the same revision after a failed search must leave the backoff in
            // place; only a new revision resets the retry counter.
            factory.refreshRecipeSearchRevision(1L);
            factory.recordRecipeSearchResult(false);
            factory.refreshRecipeSearchRevision(1L);
            require(!factory.isRecipeSearchDue(), "unchanged recipe revision bypassed backoff");
            factory.refreshRecipeSearchRevision(2L);
            require(factory.isRecipeSearchDue() && factory.getRecipeSearchRetryCounter() == 0,
                    "new definitions did not reset stale retry state");
            factory.recordRecipeSearchResult(false);
            // A fresh controller is loaded from the factory's serialized data after a failed
            // search, and must come back with the search due and no retry count.
            TileFactoryController restored = new TileFactoryController(origin, factory.m_58900_());
            restored.m_142466_(factory.m_5995_());
            require(restored.isRecipeSearchDue() && restored.getRecipeSearchRetryCounter() == 0,
                    "NBT restored a stale retry schedule");
            TileFactoryController delayProbe = new TileFactoryController(origin, factory.m_58900_());
            delayProbe.syncCoreThreadPresets(Map.of("one", List.of()));
            delayProbe.recordRecipeSearchResult(false);
            // With one failure recorded, the expected delays of 30, 25 and later 21 each exceed 20
            // by exactly the retry step named in its message (10, 5 and 1).
            require(delayProbe.currentRecipeSearchDelay() == 30, "single core did not use source retry step 10");
            delayProbe.syncCoreThreadPresets(Map.of("one", List.of(), "two", List.of()));
            require(delayProbe.currentRecipeSearchDelay() == 25, "two cores did not use source retry step 5");
            // Two hundred failures push the delay well past any cap, so the asserted 150 for cores
            // and 100 without cores are the caps themselves.
            for (int i = 0; i < 200; i++) delayProbe.recordRecipeSearchResult(false);
            require(delayProbe.currentRecipeSearchDelay() == 150, "core retry delay was not capped at 150");
            delayProbe.syncCoreThreadPresets(Map.of());
            require(delayProbe.currentRecipeSearchDelay() == 100, "dynamic retry delay was not capped at 100");
            LinkedHashMap<String, List<String>> manyCores = new LinkedHashMap<>();
            for (int i = 0; i < 12; i++) manyCores.put("core" + i, List.of());
            delayProbe.syncCoreThreadPresets(manyCores);
            // The reset clears the 200 failures recorded above, so one fresh failure can isolate
            // the step for 12 cores, which the message says is floored at one.
            delayProbe.resetRecipeSearchState();
            delayProbe.recordRecipeSearchResult(false);
            require(delayProbe.currentRecipeSearchDelay() == 21, "many cores did not floor source retry step at one");
            Modularmachinery.LOG.info("[MMCE][regression] factory real finish context/IO/modifiers, destruction/reload "
                    + "wakeup, revision/NBT/core backoff PASS");
        } finally {
            for (int i = 0; i < blocks.length; i++) {
                BlockDataSnapshot.restore(level, origin.m_7918_(i, 0, 0), before[i], tags[i]);
            }
        }
    }

    /**
     * Throws AssertionError directly, so a failed check stops the run and still reaches the
     * finally block.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }

    /**
     * Input bus that also listens for machine events, counting finishes and failures and capturing
     * thread state at the moment each event fires. The flags are read by the checks after each
     * tick.
     */
    private static final class EventInputBus extends TileItemInputBus
            implements MachineComponentTileNotifiable {
        /**
         * Set after construction; the finish handler reads this bus's first slot, so it must be
         * assigned before any tick.
         */
        TileItemBus output;
        int finishes;
        int failures;
        boolean sawCompletedRun;
        boolean sawOutputs;
        boolean sawModifier;
        boolean sawFailureContext;
        boolean destroyAtStart;
        boolean failAtStart;
        RecipeCraftingContext finishContext;

        EventInputBus(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public void onMachineEvent(MachineEvent event) {
            if (event instanceof FactoryRecipeFinishEvent finished) {
                finishes++;
                FactoryRecipeThread thread = finished.getFactoryRecipeThread();
                finishContext = finished.getContext();
                // Inside the finish event the thread must still hold its recipe with ticks equal
                // to duration, which proves finish fires before the thread is released.
                sawCompletedRun = thread.hasActiveRecipe()
                        && thread.getRecipeTicks() == thread.getRecipeDuration()
                        && thread.getRecipeName().equals("factory_lifecycle_recipe");
                // Outputs must already be in the bus during finish, with one item per parallel
                // run.
                sawOutputs = output.getInventory().getStackInSlot(0).m_150930_(Items.f_42415_)
                        && output.getInventory().getStackInSlot(0).m_41613_() == thread.getParallelism();
                sawModifier = thread.getSemiPermanentModifiers().containsKey("finish_observable");
            }
            // Only the START phase is altered, so the fail or destroy request is made before the
            // tick does any work.
            if (event instanceof FactoryRecipeTickEvent tick && tick.phase == Phase.START) {
                if (destroyAtStart) {
                    tick.setFailed(true, "lifecycle_destroy");
                }
                if (failAtStart) {
                    tick.setFailed(false, "lifecycle_fail");
                }
            }
            if (event instanceof FactoryRecipeFailureEvent failure) {
                failures++;
                // The active recipe must still be on the thread when failure fires; destruction is
                // requested afterwards so the thread is released.
                sawFailureContext = failure.getContext() != null
                        && failure.getFactoryRecipeThread().hasActiveRecipe();
                failure.setDestructRecipe(true);
            }
        }
    }
}
