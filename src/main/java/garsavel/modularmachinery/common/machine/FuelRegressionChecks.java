/*
 * Runs in-world regression checks on fuel requirements and throws AssertionError at the first
 * expectation that fails. run first checks JSON parsing, modifier scaling and snapshot
 * encode/decode without touching the world. It then places an item input bus beside origin and
 * drives start checks, parallelism limits and consumption through that bus's inventory. lifecycle
 * reuses the same bus and fuel requirement, adds a controller, an output bus and a factory
 * controller, and calls private ticker steps by reflection. Each placed block's earlier state and
 * data are put back in finally blocks, and lifecycle only works while run's bus is still placed.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFuel;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.IngredientArrayRequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.ItemRequirementType;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Only static checks live here, and nothing is kept between calls, so each check sets its own
 * inventory contents before asserting.
 */
public final class FuelRegressionChecks {
    private FuelRegressionChecks() {}

    /**
     * Temporarily places blocks at offsets 1 to 3 from origin, facing NORTH, and restores the
     * earlier states and block entity data in finally blocks, even when a check fails.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The JSON also carries "amount":64, so a time of exactly 1600 shows that amount was not
        // read as the burn time.
        RequirementFuel fuel = parse("{\"item\":\"any:fuel\",\"time\":1600,\"amount\":64}");
        require(fuel.getTime() == 1600, "fuel treated amount as time");
        // Each value must be refused: negative, zero, fractional, 2147483648 (one past the int
        // maximum), a quoted string and null; only a positive whole int is a valid time.
        for (String value : List.of("-1", "0", "1.5", "2147483648", "\"1600\"", "null")) {
            boolean refused = false;
            try {
                // parse casts its result, so a non-fuel requirement would raise
                // ClassCastException; that also counts as refused because it is a
                // RuntimeException.
                parse("{\"item\":\"any:fuel\",\"time\":" + value + "}");
            } catch (RuntimeException expected) {
                refused = true;
            }
            require(refused, "invalid fuel time accepted: " + value);
        }
        // The first JSON has no time at all; the second pairs a fuel time with consumeDurability,
        // and both must throw.
        for (String json : List.of(
                "{\"item\":\"any:fuel\"}",
                "{\"item\":\"any:fuel\",\"time\":1,\"consumeDurability\":1}")) {
            boolean refused = false;
            try {
                parse(json);
            } catch (RuntimeException expected) {
                refused = true;
            }
            require(refused, "invalid fuel requirement accepted");
        }
        boolean refused = false;
        try {
            // The same JSON that parses as fuel for INPUT must throw for OUTPUT, because fuel can
            // only be spent.
            new ItemRequirementType().createRequirement(IOType.OUTPUT,
                    JsonParser.parseString("{\"item\":\"any:fuel\",\"time\":1600}").getAsJsonObject());
        } catch (RuntimeException expected) {
            refused = true;
        }
        require(refused, "fuel output accepted");

        // The nbt pattern ">=3" gates which stacks count, while nbt-display only stores the value
        // shown; both must survive the snapshot round trip below.
        RequirementFuel tagged = parse("{\"item\":\"any:fuel\",\"time\":1600,\"nbt\":{\"quality\":\">=3\"},"
                + "\"nbt-display\":{\"quality\":\"3\"}}");
        // An item modifier multiplying by 2 must double the fuel time, so 1600 becomes 3200.
        RequirementFuel scaled = (RequirementFuel) new RecipeModifier(
                "modularmachinery:item", IOType.INPUT, 2F, RecipeModifier.OPERATION_MULTIPLY, false).apply(tagged);
        require(scaled.getTime() == 3200, "item modifier did not scale fuel time");
        scaled.setParallelizeUnaffected(true);
        MachineRecipe recipe = new MachineRecipe(
                "fuel_test", "fuel_test", 2, List.of(scaled), null, false, -1, "");
        // Encoding and then decoding the recipe must keep the scaled time, the
        // parallelize-unaffected flag, the NBT pattern and a display quality of 3.
        RequirementFuel synced = (RequirementFuel) RecipeSnapshotCodec.decode(
                RecipeSnapshotCodec.encode(recipe, Map.of())).requirements().get(0);
        require(synced.getTime() == 3200 && synced.isParallelizeUnaffected()
                && synced.getNbt().pattern() != null && synced.getNbt().display().m_128451_("quality") == 3,
                "fuel sync lost values/NBT");
        // Multiplying by 0 with the final flag false gives a time of 0, which must also encode and
        // decode without being refused.
        RequirementFuel zero = (RequirementFuel) fuel.scaled(0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
        recipe = new MachineRecipe("fuel_test", "zero_test", 2, List.of(zero), null, false, -1, "");
        require(((RequirementFuel) RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()))
                .requirements().get(0)).getTime() == 0, "zero modified fuel failed sync");
        // Later checks depend on this: every figure below counts one Items.f_42413_ as 1600 ticks,
        // exactly one fuel requirement's worth.
        require(RequirementFuel.burnTime(new ItemStack(Items.f_42413_)) == 1600, "coal furnace time unexpected");

        // The bus sits one block from origin, facing NORTH; its earlier state and block data are
        // captured before it is replaced.
        BlockPos busPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
        // The previous state and data are kept so the finally block can put them back.
        BlockState before = level.m_8055_(busPos);
        CompoundTag beforeData = BlockDataSnapshot.take(level, busPos);
        try {
            level.m_7731_(busPos, RegistryBlocks.itemInputBus.get().m_49966_(), 3);
            IItemHandlerModifiable inventory = (IItemHandlerModifiable)
                    ((TileItemBus) level.m_7702_(busPos)).getInventory();
            // The pattern's single part is at (1,0,0), the same offset as the bus placed above.
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine("fuel_test", "Fuel test", pattern);
            MachineContext context = new MachineContext(
                    level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);

            // Two Items.f_42413_ give 3200 and one Items.f_42414_ adds the rest. Parallelism 3
            // under a cap of 10 means the total covers 3 × 1600 = 4800 but not 4 × 1600 = 6400.
            // Checking parallelism must leave slot 0's count unchanged.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42413_, 2));
            inventory.setStackInSlot(1, new ItemStack(Items.f_42414_, 1));
            require(fuel.canStart(context)
                    && fuel.getMaxParallelism(context, 10, List.of(fuel)) == 3
                    && inventory.getStackInSlot(0).m_41613_() == 2,
                    "fuel simulation/parallel capacity incorrect");
            // Consuming at parallelism 3 must empty both slots, which proves the two item kinds
            // are added together to pay the 4800 ticks.
            require(MachineTicker.consumeInputs(List.of(fuel), context, 3)
                    && inventory.getStackInSlot(0).m_41619_()
                    && inventory.getStackInSlot(1).m_41619_(),
                    "mixed fuel consumption failed");

            // One item (1600) cannot pay two fuel requirements (3200). The failed attempt must
            // leave the item in place, with no partial spend and no item counted twice.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42413_));
            require(!MachineTicker.consumeInputs(List.of(fuel, fuel), context, 1)
                    && inventory.getStackInSlot(0).m_41613_() == 1,
                    "fuel shortfall partially consumed or double-spent inventory");
            // A 100-tick requirement still uses up a whole 1600-tick item, and the 1500 left over
            // is not kept: with the slot empty, the same requirement can no longer start.
            RequirementFuel small = new RequirementFuel(100, 1F, RecipeNbt.EMPTY);
            require(MachineTicker.consumeInputs(List.of(small), context, 1)
                    && inventory.getStackInSlot(0).m_41619_()
                    && !small.canStart(context),
                    "excess burn time incorrectly carried forward");

            // Items.f_42448_ alone cannot cover 20001 ticks, yet together with one Items.f_42413_
            // (1600) it covers 21600, so it counts as exactly 20000. The failed check must not
            // change the slot.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42448_));
            require(!new RequirementFuel(20001, 1F, RecipeNbt.EMPTY).canStart(context)
                    && inventory.getStackInSlot(0).m_150930_(Items.f_42448_),
                    "insufficient container fuel mutated inventory");
            inventory.setStackInSlot(1, new ItemStack(Items.f_42413_));
            // Paying 21600 uses both items. Slot 0 must then hold Items.f_42446_, the remainder
            // left where Items.f_42448_ was, and slot 1 must be empty.
            require(MachineTicker.consumeInputs(
                    List.of(new RequirementFuel(21600, 1F, RecipeNbt.EMPTY)), context, 1)
                    && inventory.getStackInSlot(0).m_150930_(Items.f_42446_)
                    && inventory.getStackInSlot(1).m_41619_(),
                    "lava bucket remainder lost during mixed fuel payment");
            // The bus's block entity tag is read, slot 0 is cleared and the tag is applied back;
            // finding Items.f_42446_ again shows the remainder went into that tag.
            CompoundTag saved = level.m_7702_(busPos).m_187482_();
            inventory.setStackInSlot(0, ItemStack.f_41583_);
            level.m_7702_(busPos).m_142466_(saved);
            require(inventory.getStackInSlot(0).m_150930_(Items.f_42446_),
                    "fuel remainder not persisted");

            // A stack of two Items.f_42448_ must be refused even for a 1600-tick requirement.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42448_, 2));
            require(!fuel.canStart(context), "stacked container fuel unexpectedly accepted");
            // An item without a quality tag must fail the ">=3" pattern, and one tagged with the
            // int 3 must pass.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42413_));
            require(!tagged.canStart(context), "fuel NBT ignored");
            ItemStack qualified = new ItemStack(Items.f_42413_);
            qualified.m_41784_().m_128405_("quality", 3);
            inventory.setStackInSlot(0, qualified);
            require(tagged.canStart(context), "fuel NBT match rejected");

            RequirementFuel free = (RequirementFuel) tagged.scaled(0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, true);
            require(MachineTicker.consumeInputs(List.of(free), context, 1)
                    && inventory.getStackInSlot(0).m_41613_() == 1,
                    "zero chance consumed fuel");
            // With parallelize-unaffected set, one 1600-tick item allows all 100 runs, and
            // consuming at 100 spends that single item only once.
            RequirementFuel exempt = new RequirementFuel(1600, 1F, RecipeNbt.EMPTY);
            exempt.setParallelizeUnaffected(true);
            require(exempt.getMaxParallelism(context, 100, List.of(exempt)) == 100
                    && MachineTicker.consumeInputs(List.of(exempt), context, 100)
                    && inventory.getStackInSlot(0).m_41619_(),
                    "unaffected fuel was multiplied");

            // Fuel and an ordinary coal input compete for the same two items. Parallelism 2 would
            // need four, so the limit under a cap of 4 is 1, and one run uses both items.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42413_, 2));
            RequirementItem material = new RequirementItem(IOType.INPUT, "minecraft:coal", 1);
            require(material.getMaxParallelism(context, 4, List.of(fuel, material)) == 1
                    && MachineTicker.consumeInputs(List.of(fuel, material), context, 1)
                    && inventory.getStackInSlot(0).m_41619_(),
                    "ordinary material and fuel double-spent coal");
            // With one item that both the fuel and the ingredient array can claim, consumption
            // must fail and leave the count at 1.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42413_));
            RequirementIngredientArray alternatives = (RequirementIngredientArray)
                    new IngredientArrayRequirementType().createRequirement(IOType.INPUT,
                    JsonParser.parseString("{\"items\":[{\"item\":\"minecraft:coal\"}]}").getAsJsonObject());
            require(!MachineTicker.consumeInputs(List.of(fuel, alternatives), context, 1)
                    && inventory.getStackInSlot(0).m_41613_() == 1,
                    "array/fuel conflict consumed coal");
            // The plan is built while slot 0 still holds Items.f_42413_. The slot is then swapped,
            // so executing the stale plan must fail without touching the new item.
            ItemInputPlan plan = ItemInputPlan.plan(context, List.of(fuel), 1, false);
            inventory.setStackInSlot(0, new ItemStack(Items.f_42415_));
            require(!plan.execute() && inventory.getStackInSlot(0).m_150930_(Items.f_42415_),
                    "stale fuel plan changed inventory");
            // Items.f_42415_ is not accepted as fuel.
            require(!fuel.canStart(context), "nonfuel item accepted");
            // 64 items give 64 × 1600 = 102400 ticks, far below one Integer.MAX_VALUE requirement,
            // so the answer must be 0 even with a cap of Integer.MAX_VALUE. Products of the time
            // and the parallel count must not wrap around.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42413_, 64));
            require(new RequirementFuel(Integer.MAX_VALUE, 1F, RecipeNbt.EMPTY)
                    .getMaxParallelism(context, Integer.MAX_VALUE, null) == 0,
                    "large fuel arithmetic overflowed");
            // lifecycle is called inside the try so it still runs against the placed bus, before
            // the finally block removes it.
            lifecycle(level, origin, inventory, fuel);
        } finally {
            BlockDataSnapshot.restore(level, busPos, before, beforeData);
        }
    }

    /**
     * The input bus stays at offset 1, while offsets 2 and 3 and origin itself are taken over
     * here. The restores run in the same order as the captures.
     */
    private static void lifecycle(
            ServerLevel level, BlockPos origin, IItemHandlerModifiable inventory,
            RequirementFuel fuel) throws Exception {
        BlockPos outputPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 2, 0, 0);
        BlockPos factoryPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 3, 0, 0);
        BlockState oldController = level.m_8055_(origin);
        BlockState oldOutput = level.m_8055_(outputPos);
        BlockState oldFactory = level.m_8055_(factoryPos);
        CompoundTag oldControllerData = BlockDataSnapshot.take(level, origin);
        CompoundTag oldOutputData = BlockDataSnapshot.take(level, outputPos);
        CompoundTag oldFactoryData = BlockDataSnapshot.take(level, factoryPos);
        try {
            level.m_7731_(origin, RegistryBlocks.blockController.get().m_49966_(), 3);
            level.m_7731_(outputPos, RegistryBlocks.itemOutputBus.get().m_49966_(), 3);
            level.m_7731_(factoryPos, RegistryBlocks.blockFactoryController.get().m_49966_(), 3);
            TileController controller = (TileController) level.m_7702_(origin);
            TileFactoryController factory = (TileFactoryController) level.m_7702_(factoryPos);
            IItemHandlerModifiable output = (IItemHandlerModifiable)
                    ((TileItemBus) level.m_7702_(outputPos)).getInventory();
            MachinePattern pattern = new MachinePattern();
            // The parts at offsets 1 and 2 match the input and output bus positions.
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            pattern.addPart(new MachinePattern.Part(2, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine("fuel_test", "Fuel test", pattern);
            MachineContext context = new MachineContext(
                    level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            // The recipe spends the shared 1600-tick fuel and outputs one diamond per run.
            MachineRecipe recipe = new MachineRecipe("fuel_test", "fuel_lifecycle", 2,
                    List.of(fuel, new RequirementItem(IOType.OUTPUT, "minecraft:diamond", 1)),
                    null, false, -1, "");
            RecipeCraftingContext run = new RecipeCraftingContext(recipe);
            // The ticker steps are private, so they are driven through reflection.
            var start = MachineTicker.class.getDeclaredMethod("tryStart",
                    controller.getClass(), MachineContext.class, List.class, run.getClass());
            var advance = MachineTicker.class.getDeclaredMethod("advance",
                    controller.getClass(), MachineContext.class, List.class, run.getClass());
            start.setAccessible(true);
            advance.setAccessible(true);

            // Every slot is cleared first because earlier checks leave 64 items in slot 0.
            for (int i = 0; i < inventory.getSlots(); i++) inventory.setStackInSlot(i, ItemStack.f_41583_);
            // One Items.f_42414_ covers 1600 ticks by itself, as the parallelism check in run
            // showed, so starting must spend it.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42414_, 1));
            start.invoke(null, controller, context, List.of(recipe), run);
            require(controller.hasActiveRecipe() && inventory.getStackInSlot(0).m_41619_(),
                    "ordinary start did not consume fuel");
            // After two advance calls, the recipe must have finished and put exactly one
            // Items.f_42415_ into the output bus.
            advance.invoke(null, controller, context, List.of(recipe), run);
            advance.invoke(null, controller, context, List.of(recipe), run);
            require(!controller.hasActiveRecipe()
                    && output.getStackInSlot(0).m_150930_(Items.f_42415_)
                    && output.getStackInSlot(0).m_41613_() == 1,
                    "ordinary fuel recipe failed completion after consuming input");

            output.setStackInSlot(0, ItemStack.f_41583_);
            // Together, 1600 from Items.f_42413_ and at least 1600 from Items.f_42414_ pay for two
            // parallel runs, which is the 2 passed to setFactoryCeiling.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42413_, 1));
            inventory.setStackInSlot(1, new ItemStack(Items.f_42414_, 1));
            factory.setFactoryCeiling(1, 2);
            var factoryStart = FactoryTicker.class.getDeclaredMethod("startOneRecipe",
                    factory.getClass(), DynamicMachine.class, MachineContext.class, List.class);
            factoryStart.setAccessible(true);
            factoryStart.invoke(null, factory, machine, context, List.of(recipe));
            require(factory.getRunningThreadCount() == 1
                    && inventory.getStackInSlot(0).m_41619_()
                    && inventory.getStackInSlot(1).m_41619_(),
                    "factory did not consume mixed parallel fuels");
            FactoryRecipeThread thread = factory.getFactoryRecipeThreadList().get(0);
            var tick = FactoryTicker.class.getDeclaredMethod("tickThread",
                    thread.getClass(), factory.getClass(), DynamicMachine.class,
                    MachineContext.class, List.class);
            tick.setAccessible(true);
            // Two ticks of the single thread must finish it, and the two parallel runs must yield
            // a count of 2 in the output slot.
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(!thread.hasActiveRecipe()
                    && output.getStackInSlot(0).m_150930_(Items.f_42415_)
                    && output.getStackInSlot(0).m_41613_() == 2,
                    "factory parallel fuel output incorrect");
        } finally {
            BlockDataSnapshot.restore(level, origin, oldController, oldControllerData);
            BlockDataSnapshot.restore(level, outputPos, oldOutput, oldOutputData);
            BlockDataSnapshot.restore(level, factoryPos, oldFactory, oldFactoryData);
        }
    }

    /**
     * Fuel is written as an ordinary item INPUT; the cast assumes the JSON's time field makes
     * ItemRequirementType return RequirementFuel.
     */
    private static RequirementFuel parse(String json) {
        return (RequirementFuel) new ItemRequirementType().createRequirement(
                IOType.INPUT, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * AssertionError is not a RuntimeException, so the catch blocks in run never swallow a failed
     * expectation, while the finally blocks still restore the world.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }
}
