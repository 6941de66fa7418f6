/*
 * Drives a factory controller through a scripted regression scenario on a live server level. It
 * places a factory controller, input and output item buses, an energy hatch and a parallel
 * controller in a row, builds a machine and three recipes in code, and calls the factory ticker's
 * start and tick steps through reflection. Each check compares item counts, stored energy and
 * thread state against values traced from recipe durations, energy costs and batch sizes, and
 * throws AssertionError on the first mismatch. The blocks' prior states and data are captured
 * first and put back in a finally block, so the level is restored even when a check fails.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileParallelController;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class FactoryDistinctRecipeRegressionChecks {
    /**
     * Private so the class is used only through its static entry point.
     */
    private FactoryDistinctRecipeRegressionChecks() {
    }

    /**
     * Runs every check in sequence on shared state: each step depends on the input counts, stored
     * energy and thread list left by the steps before it, so reordering or removing a step changes
     * the expected numbers that follow.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        Block[] blocks = new Block[] {
            RegistryBlocks.blockFactoryController.get(),
            RegistryBlocks.itemInputBus.get(),
            RegistryBlocks.itemOutputBus.get(),
            RegistryBlocks.energyInputHatch.get(),
            RegistryBlocks.parallelController.get()
        };
        // The three arrays are indexed alike: slot i holds the prior state, saved data and
        // position for blocks[i].
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        BlockPos[] positions = new BlockPos[blocks.length];
        for (int index = 0; index < positions.length; index++) {
            // Index 0 is read back as the factory controller at origin, so the offset for index 0
            // must land on origin itself; indexes 1 to 4 step one block further along the row.
            positions[index] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, index, 0, 0);
            before[index] = level.m_8055_(positions[index]);
            // Block entity data is kept and its contents emptied, so that replacing it drops
            // nothing.
            tags[index] = BlockDataSnapshot.take(level, positions[index]);
        }

        try {
            for (int slot = 0; slot < positions.length; slot++) {
                level.m_7731_(positions[slot], blocks[slot].m_49966_(), 3);
            }
            // The casts rely on the placement order in blocks: 1 input bus, 2 output bus, 3 energy
            // hatch, 4 parallel controller.
            TileFactoryController factory = (TileFactoryController) level.m_7702_(origin);
            IItemHandlerModifiable input = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[1])).getInventory();
            IItemHandlerModifiable output = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[2])).getInventory();
            EnergyStorage energy = ((TileEnergyHatch) level.m_7702_(positions[3])).getEnergyStorage();

            // Parts are added for offsets 1 to 4 only; the controller at offset 0 is not a pattern
            // part.
            MachinePattern pattern = new MachinePattern();
            for (int partIndex = 1; partIndex < positions.length; partIndex++) {
                pattern.addPart(new MachinePattern.Part(partIndex, 0, 0, "minecraft:air"));
            }
            DynamicMachine machine = new DynamicMachine("factory_single_test", "Factory single test", pattern);
            machine.setInternalParallelism(2);
            machine.setMaxParallelism(128);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            TileParallelController parallelController = (TileParallelController) level.m_7702_(positions[4]);
            parallelController.setParallelism(2);
            // With internal parallelism 2 and the controller set to 2, the check expects a ceiling
            // of 4, well under the maximum of 128.
            int batchCeiling = MachineTicker.machineParallelism(machine, context);
            require(batchCeiling == 4, "machine/parallel controller did not combine into a batch ceiling");

            // Each recipe takes one input, one output and a per-tick energy cost: a lasts 2 ticks
            // at 10, b 3 ticks at 20, c 4 ticks at 30. Recipes a and c share an input, which the
            // checks below draw from slot 0, while b draws from slot 1.
            List<MachineRecipe> recipes = List.of(
                recipe("a", "minecraft:coal", "minecraft:diamond", 2, 10),
                recipe("b", "minecraft:charcoal", "minecraft:emerald", 3, 20),
                recipe("c", "minecraft:coal", "minecraft:gold_ingot", 4, 30));
            // Registers a core thread preset named ore restricted to recipe b; a later check
            // expects a thread with that name and set.
            machine.addCoreThreadPreset("ore", List.of("b"));

            // Both methods are invoked with a null receiver, so they must be static; setAccessible
            // lets the checks call them even when they are not public.
            Method start = FactoryTicker.class.getDeclaredMethod(
                "startOneRecipe", TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            Method tick = FactoryTicker.class.getDeclaredMethod(
                "tickThread", FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            start.setAccessible(true);
            tick.setAccessible(true);
            // Later energy checks are relative to the amount actually accepted, not to 1000, so
            // they hold even if the hatch takes less.
            int seeded = energy.receiveEnergy(1000, false);
            // Allows three threads, each capped at the batch ceiling of 4.
            factory.setFactoryCeiling(3, batchCeiling);
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            input.setStackInSlot(0, new ItemStack(Items.f_42413_, 16));
            input.setStackInSlot(1, new ItemStack(Items.f_42414_, 16));
            // The first start should give recipe a the full batch of 4: one input per run times 4
            // takes slot 0 from 16 to 12.
            start.invoke(null, factory, machine, context, recipes);
            require(input.getStackInSlot(0).m_41613_() == 12 && factory.getActiveThreadCount() == 1,
                "first factory thread did not preserve the machine/parallel controller batch multiplier");
            start.invoke(null, factory, machine, context, recipes);
            start.invoke(null, factory, machine, context, recipes);

            // The next two starts pick b and c at batch 1 each, so slot 0 drops 12 to 11 for c and
            // slot 1 drops 16 to 15 for b.
            require(factory.getActiveThreadCount() == 3 && factory.getThreadCount() == 3
                    && input.getStackInSlot(0).m_41613_() == 11 && input.getStackInSlot(1).m_41613_() == 15,
                "three independent jobs did not pay their own inputs");
            HashSet<String> names = new HashSet<>();
            for (FactoryRecipeThread thread : factory.getFactoryRecipeThreadList()) {
                names.add(thread.getRecipeName());
                require(thread.getRecipeName().equals("a") ? thread.getParallelism() == 4 : thread.getParallelism() == 1,
                    "thread batch multiplier or remaining parallel budget incorrect");
            }
            require(names.equals(Set.of("a", "b", "c")), "uncapped recipe identities were not distributed to distinct threads");
            require(factory.getFactoryRecipeThreadList().stream().anyMatch(
                t -> "ore".equals(t.getThreadName()) && t.getRecipeSet().contains("b")), "core factory thread preset was not created");
            FactoryRecipeThread first = factory.getFactoryRecipeThreadList().stream()
                .filter(candidate -> "a".equals(candidate.getRecipeName()))
                .findFirst().orElseThrow(() -> new AssertionError("active recipe a thread missing"));
            // A thread with a running recipe must reject both beginRecipe and setRecipe with
            // IllegalStateException and keep recipe a.
            boolean refused = false;
            try {
                first.beginRecipe("overwrite", 1, 9);
            } catch (IllegalStateException expected) {
                refused = true;
            }
            require(refused && first.getRecipeName().equals("a"), "active thread allowed recipe replacement");
            refused = false;
            try {
                first.setRecipe(recipes.get(1));
            } catch (IllegalStateException expected) {
                refused = true;
            }
            require(refused && first.getRecipeName().equals("a"), "active thread rebound to another recipe");
            // All three threads are busy, so a fourth start must consume nothing and leave slot 0
            // at 11.
            start.invoke(null, factory, machine, context, recipes);
            require(factory.getActiveThreadCount() == 3 && input.getStackInSlot(0).m_41613_() == 11,
                "full factory consumed another input");

            // Lowering the ceiling below the number of active jobs must stop new claims without
            // cancelling the running jobs; the ceiling is raised back before ticking.
            factory.setFactoryCeiling(1, batchCeiling);
            require(!factory.hasIdleThread() && factory.claimThread() == null, "lowered ceiling allowed extra jobs");
            factory.setFactoryCeiling(3, batchCeiling);
            // One tick per thread charges energy cost times batch: a 10 × 4 = 40, b 20 × 1 = 20, c
            // 30 × 1 = 30, total 90.
            for (FactoryRecipeThread thread : factory.getFactoryRecipeThreadList()) {
                tick.invoke(null, thread, factory, machine, context, recipes);
            }
            require(energy.getEnergyStored() == seeded - 90
                    && factory.getFactoryRecipeThreadList().stream().allMatch(t -> t.getRecipeTicks() == 1),
                "threads did not pay independent per-tick energy");

            // Captured before the client copy is built, so the same thread state can be loaded
            // back into the live factory afterwards.
            CompoundTag state = factory.m_187482_();
            TileFactoryController clientCopy = new TileFactoryController(origin, factory.m_58900_());
            clientCopy.m_142466_(factory.m_5995_());
            require(clientCopy.getActiveThreadCount() == 3
                    && clientCopy.getFactoryRecipeThreadList().stream().allMatch(t -> t.getRecipeTicks() == 1),
                "client thread snapshot lost independent jobs");
            factory.m_142466_(state);
            // The ceiling is set again after loading so the following ticks run under a ceiling of
            // 3.
            factory.setFactoryCeiling(3, batchCeiling);
            require(factory.getFactoryRecipeThreadList().stream().allMatch(t -> t.getFactory() == factory),
                "restored thread has wrong owner");
            // Four more rounds finish every job. Remaining ticks cost a 1 × 40, b 2 × 20, c 3 ×
            // 30, adding 170 to the earlier 90 for 260; outputs come to 4 for a and 1 each for b
            // and c.
            for (int step = 0; step < 4; step++) {
                for (FactoryRecipeThread thread : factory.getFactoryRecipeThreadList()) {
                    tick.invoke(null, thread, factory, machine, context, recipes);
                }
            }
            require(factory.getActiveThreadCount() == 0 && count(output, Items.f_42415_) == 4
                    && count(output, Items.f_42616_) == 1 && count(output, Items.f_42417_) == 1,
                "independent jobs did not emit their own batch counts after reload");
            require(energy.getEnergyStored() == seeded - 260, "completed thread kept paying energy");
            // Finishing jobs must not charge their inputs again, so the slots stay at 11 and 15.
            require(input.getStackInSlot(0).m_41613_() == 11 && input.getStackInSlot(1).m_41613_() == 15,
                "advancement consumed start inputs again");

            // With the preset removed and a ceiling of 0, old idle threads must not be reused, and
            // slot 0 stays at 11.
            machine.removeCoreThreadPreset("ore");
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            factory.setFactoryCeiling(0, batchCeiling);
            start.invoke(null, factory, machine, context, recipes);
            require(factory.getAvailableParallelism() == 0 && factory.getActiveThreadCount() == 0
                    && factory.claimThread() == null && input.getStackInSlot(0).m_41613_() == 11,
                "zero ceiling reused an old idle thread");
            // With a ceiling of 1 the first start runs a at batch 4, taking slot 0 from 11 to 7;
            // the second start must find no free thread.
            factory.setFactoryCeiling(1, batchCeiling);
            start.invoke(null, factory, machine, context, recipes);
            start.invoke(null, factory, machine, context, recipes);
            require(factory.getActiveThreadCount() == 1 && input.getStackInSlot(0).m_41613_() == 7,
                "idle pool bypassed reduced ceiling");

            // Filling every output slot with full stacks leaves no room for the finished batch.
            for (int slot = 0; slot < output.getSlots(); slot++) {
                output.setStackInSlot(slot, new ItemStack(Items.f_42594_, 64));
            }
            FactoryRecipeThread blocked = factory.getFactoryRecipeThreadList().stream()
                .filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
            // Two ticks reach recipe a's duration of 2, but the output cannot be placed, so the
            // job must stay active, report a blocked reason and keep its thread.
            tick.invoke(null, blocked, factory, machine, context, recipes);
            tick.invoke(null, blocked, factory, machine, context, recipes);
            require(blocked.hasActiveRecipe() && blocked.getBlockedReason() != null
                    && factory.getRunningThreadCount() == 0 && !factory.hasIdleThread() && factory.claimThread() == null,
                "blocked job released its occupied thread");
            factory.setFactoryCeiling(3, batchCeiling);
            // Even with the ceiling back at 3, offering only recipe a must not start a second copy
            // while the blocked job holds it.
            start.invoke(null, factory, machine, context, List.of(recipes.get(0)));
            require(factory.getActiveThreadCount() == 1 && input.getStackInSlot(0).m_41613_() == 7,
                "blocked recipe started a duplicate on a free thread");
            int heldEnergy = energy.getEnergyStored();
            // A tick spent waiting for output room must not charge energy again.
            tick.invoke(null, blocked, factory, machine, context, recipes);
            require(energy.getEnergyStored() == heldEnergy, "output wait charged energy again");
            clear(output);
            // Once the output is cleared, a single tick must finish the job and emit the batch of
            // 4.
            tick.invoke(null, blocked, factory, machine, context, recipes);
            require(!blocked.hasActiveRecipe() && count(output, Items.f_42415_) == 4,
                "blocked single job did not resume");

            // Thread NBT holding only the older fields must keep its paid batch size.
            clear(output);
            CompoundTag old = new CompoundTag();
            old.m_128359_("recipeName", "a");
            old.m_128405_("duration", 2);
            old.m_128405_("parallelism", 4);
            old.m_128405_("maxParallelism", 4);
            ListTag oldList = new ListTag();
            oldList.add(old);
            // The current saved state is reused with its thread list replaced by one thread
            // carrying only the older fields.
            CompoundTag oldState = factory.m_187482_();
            oldState.m_128365_("threadList", oldList);
            factory.m_142466_(oldState);
            factory.setFactoryCeiling(1, batchCeiling);
            FactoryRecipeThread legacy = factory.getFactoryRecipeThreadList().get(0);
            // The loaded batch of 4 must survive a ceiling of 1, since its inputs were already
            // paid at that size.
            require(legacy.getParallelism() == 4, "legacy batch was clamped and would lose paid materials");
            int legacyEnergy = energy.getEnergyStored();
            tick.invoke(null, legacy, factory, machine, context, recipes);
            tick.invoke(null, legacy, factory, machine, context, recipes);
            // Two ticks of recipe a at batch 4 cost 2 × 10 × 4 = 80 energy and emit 4 outputs.
            require(count(output, Items.f_42415_) == 4 && energy.getEnergyStored() == legacyEnergy - 80,
                "legacy batch output/energy count changed");
            // The restored thread should start recipe a again at batch 4, taking slot 0 from 7 to
            // 3.
            start.invoke(null, factory, machine, context, recipes);
            require(legacy.hasActiveRecipe() && legacy.getParallelism() == 4 && input.getStackInSlot(0).m_41613_() == 3,
                "restored thread did not restart with the retained machine batch multiplier");
            // A thread built outside the factory's claim path keeps whatever batch it is given,
            // here 128.
            FactoryRecipeThread detached = new FactoryRecipeThread(factory);
            detached.beginRecipe("compatibility", 2, 128);
            require(detached.getParallelism() == 128, "compatibility start API lost batch multiplier");
        } finally {
            // Runs after both success and a failed check, putting back every block's prior state
            // and saved data.
            for (int slot = 0; slot < positions.length; slot++) {
                BlockDataSnapshot.restore(level, positions[slot], before[slot], tags[slot]);
            }
        }
    }

    /**
     * Builds a recipe with one input item, a per-tick energy cost and one output item; the checks
     * rely on each run taking and giving exactly one item.
     */
    private static MachineRecipe recipe(String name, String input, String output, int duration, int energy) {
        return new MachineRecipe("factory_single_test", name, duration, List.of(
            new RequirementItem(IOType.INPUT, input, 1),
            new RequirementEnergy(IOType.INPUT, energy),
            new RequirementItem(IOType.OUTPUT, output, 1)), null, false, -1, "");
    }

    /**
     * Sums the stack sizes of every slot holding the given item, so outputs split across slots are
     * still counted.
     */
    private static int count(IItemHandlerModifiable handler, Item item) {
        int count = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (handler.getStackInSlot(slot).m_150930_(item)) {
                count += handler.getStackInSlot(slot).m_41613_();
            }
        }
        return count;
    }

    /**
     * Overwrites every slot, including any left by the full-output check.
     */
    private static void clear(IItemHandlerModifiable handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            handler.setStackInSlot(slot, ItemStack.f_41583_);
        }
    }

    /**
     * Throws AssertionError with the message when a check fails, which ends run and triggers the
     * restore in its finally block.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
