/*
 * Exercises ingredient-array requirements against a live server level and throws an AssertionError
 * through require at the first expectation that fails. run checks type registration and JSON
 * parsing for both accepted and refused forms, then round-trips recipes through
 * RecipeSnapshotCodec. It then places an item input bus and tests matching, callbacks, parallelism
 * and consumption against that bus's inventory. Finally lifecycle runs a recipe through controller
 * and factory tick methods reached by reflection. Inventory contents carry over from one check to
 * the next, so each expected count depends on the steps before it. Placed blocks are put back in
 * finally blocks even when a check fails.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.IngredientArrayRequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementTypeRegistry;
import garsavel.modularmachinery.common.crafting.requirement.type.Requirements;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Live-world checks for ingredient-array requirements. They place blocks at offsets 1 to 3 from
 * origin and put back the previous states and block entity data afterwards, so origin must have
 * room for that.
 */
public final class IngredientArrayRegressionChecks {
    private IngredientArrayRegressionChecks() {}

    /**
     * A failed expectation escapes as AssertionError. Reflection and block-access failures escape
     * as Exception. In both cases the bus position is restored first.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // Built-ins are registered first so the registry lookup on the next line can find the
        // array type.
        Requirements.registerBuiltIns();
        require(RequirementTypeRegistry.get(new ResourceLocation("modularmachinery:ingredient_array_input")) != null, "array not registered");

        RequirementIngredientArray array = parse("""
            {"amount":2,"items":[{"item":"minecraft:iron_ingot"},{"item":"minecraft:gold_ingot","amount":3}]}
            """);
        // The root amount 2 goes to the iron candidate, which has no amount of its own. The gold
        // candidate's own 3 overrides it.
        require(array.getIngredients().get(0).getAmount() == 2 && array.getIngredients().get(1).getAmount() == 3, "root amount inheritance/candidate override failed");
        // Each form must be refused: no items, an empty list, a non-array, a non-object entry, an
        // unknown item, a fractional amount, zero, 2147483648 (one past the int range), and
        // consumeDurability on a candidate.
        for (String json : List.of("{}", "{\"items\":[]}", "{\"items\":1}", "{\"items\":[1]}", "{\"items\":[{\"item\":\"minecraft:missing_item\"}]}",
                "{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"amount\":1.5}]}", "{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"amount\":0}]}",
                "{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"amount\":2147483648}]}", "{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"consumeDurability\":1}]}")) {
            boolean refused = false;
            // Only a RuntimeException counts as a refusal. A parse that returns normally leaves
            // refused false, and the check fails.
            try { parse(json); } catch (RuntimeException expected) { refused = true; }
            require(refused, "invalid array accepted: " + json);
        }

        RequirementIngredientArray outputArray = (RequirementIngredientArray) new IngredientArrayRequirementType().createRequirement(IOType.OUTPUT, JsonParser.parseString("""
            {"items":[{"item":"minecraft:iron_ingot","minAmount":2,"maxAmount":4,"chance":2},{"item":"minecraft:gold_ingot","chance":1}]}
            """).getAsJsonObject());
        // With weights 2 and 1, the first candidate covers two thirds of the range. The check
        // expects a roll of 0.8 to select the gold candidate.
        require(outputArray.getIOType() == IOType.OUTPUT && outputArray.getCandidates().get(0).maxAmount() == 4 && outputArray.select(0.8D).item().getRawId().equals("minecraft:gold_ingot"), "weighted output/range parsing failed");
        // An empty source map makes the codec encode the requirement from its own candidates. The
        // decoded copy must keep the OUTPUT type, the minimum of 2 and the weight 2.
        RequirementIngredientArray outputSynced = (RequirementIngredientArray) RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(new MachineRecipe("array_test", "weighted_output", 1, List.of(outputArray), null, false, -1, ""), Map.of())).requirements().get(0);
        require(outputSynced.getIOType() == IOType.OUTPUT && outputSynced.getCandidates().get(0).minAmount() == 2 && outputSynced.getCandidates().get(0).weight() == 2.0F, "weighted output snapshot lost metadata");

        RequirementIngredientArray tagged = parse("""
            {"items":[{"item":"minecraft:iron_ingot","amount":80,"nbt":{"quality":">=3"},"nbt-display":{"quality":"3"}}]}
            """);
        // Multiplying item inputs by 2.0 must reach the array's candidates, taking 80 to 160.
        RequirementIngredientArray modified = (RequirementIngredientArray) new RecipeModifier("modularmachinery:item", IOType.INPUT, 2.0F, RecipeModifier.OPERATION_MULTIPLY, false).apply(tagged);
        require(modified.getIngredients().get(0).getAmount() == 160, "item modifier did not target candidates");
        // The unaffected flag is set before encoding so the snapshot check below can confirm it
        // survives.
        modified.setParallelizeUnaffected(true);
        MachineRecipe recipe = new MachineRecipe("array_test", "array_test", 1, List.of(modified), null, false, -1, "");
        RequirementIngredientArray synced = (RequirementIngredientArray) RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of())).requirements().get(0);
        // The decoded copy must keep the amount 160, the flag and the NBT pattern. Its display
        // stack must carry the display NBT, read back as the integer 3.
        require(synced.getIngredients().get(0).getAmount() == 160 && synced.isParallelizeUnaffected()
                && synced.getIngredients().get(0).getNbt().pattern() != null
                && synced.getIngredients().get(0).asDisplayStack().m_41783_().m_128451_("quality") == 3,
                "snapshot lost large amounts, NBT, display or unaffected flag");
        MachineRecipe plainRecipe = new MachineRecipe("array_test", "source_test", 1, List.of(array), null, false, -1, "");
        JsonObject staleSource = JsonParser.parseString("""
            {"nbt":{"obsolete":"9"},"nbt-display":{"obsolete":"9"}}
            """).getAsJsonObject();
        // The source map pairs the array with stale JSON whose NBT no candidate has. A null
        // pattern after decoding shows that the candidates' actual values win over the source.
        RequirementIngredientArray plainSynced = (RequirementIngredientArray) RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(plainRecipe, Map.of(array, staleSource))).requirements().get(0);
        require(plainSynced.getIngredients().get(0).getNbt().pattern() == null, "snapshot inherited stale source NBT instead of actual candidate values");
        // Parsing refuses an amount of 0, but scaling by zero may produce one. The check expects
        // that 0 to survive a snapshot round trip.
        RequirementIngredientArray zero = (RequirementIngredientArray) array.scaled(0.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
        recipe = new MachineRecipe("array_test", "zero_test", 1, List.of(zero), null, false, -1, "");
        require(((RequirementIngredientArray) RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of())).requirements().get(0))
                .getIngredients().get(0).getAmount() == 0, "zero modified amount failed sync");

        // Offset 1 north of origin is the bus position. Its state and block data are captured
        // before placement so the finally block can put both back.
        BlockPos busPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
        BlockState before = level.m_8055_(busPos);
        CompoundTag beforeData = BlockDataSnapshot.take(level, busPos);
        try {
            level.m_7731_(busPos, RegistryBlocks.itemInputBus.get().m_49966_(), 3);
            IItemHandlerModifiable inventory = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(busPos)).getInventory();
            // The single air part at (1, 0, 0) matches the bus offset. This lets the context see
            // the bus as part of the machine.
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine("array_test", "Array test", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            RequirementItem callbackItem = new RequirementItem(IOType.INPUT, "minecraft:iron_ingot", 2);
            // The checker lambda accepts a stack only when its quality value is 7. A plain
            // two-ingot stack must therefore fail while the tagged one passes.
            callbackItem.setItemChecker((controller, stack) -> stack.m_41782_() && stack.m_41783_().m_128451_("quality") == 7);
            ItemStack checked = new ItemStack(Items.f_42416_, 2);
            checked.m_41784_().m_128405_("quality", 7);
            require(!callbackItem.matches(context, new ItemStack(Items.f_42416_, 2)) && callbackItem.matches(context, checked), "item checker did not gate NBT at runtime");
            callbackItem.addItemModifier((controller, stack) -> stack.m_255036_(3));
            // The modifier's count replaces the base amount rather than multiplying it: 2 becomes
            // 3, not 6.
            require(callbackItem.inputAmount(context) == 3L, "item input modifier count was not applied");
            RequirementIngredientArray callbackArray = parse("{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"amount\":2}]}");
            callbackArray.setCandidateChecker(0, (controller, stack) -> stack.m_41613_() == 2);
            callbackArray.addCandidateModifier(0, (controller, stack) -> stack.m_255036_(4));
            // The candidate checker and modifier are bound to index 0. On input, the modifier's 4
            // replaces the requested 2.
            require(callbackArray.matchesCandidate(context, 0, new ItemStack(Items.f_42416_, 2)) && callbackArray.inputAmount(context, 0, 2) == 4L, "ingredient-array checker/modifier did not apply to its candidate");
            RequirementIngredientArray callbackOutput = (RequirementIngredientArray) new IngredientArrayRequirementType().createRequirement(IOType.OUTPUT, JsonParser.parseString("{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"amount\":2}]}").getAsJsonObject());
            callbackOutput.addCandidateModifier(0, (controller, stack) -> stack.m_255036_(2));
            // On output, the modifier's count multiplies the selected amount: 2 × 2 = 4. This is
            // unlike the input cases above.
            require(callbackOutput.outputAmount(context, 0, 2) == 4L, "ingredient-array output modifier did not multiply the selected amount");
            // Slots 0 and 1 now hold 3 and 6. The parallelism and consumption checks below are
            // traced against these counts.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 3));
            inventory.setStackInSlot(1, new ItemStack(Items.f_42417_, 6));

            // Three whole copies come from amounts 2 and 3: one copy from the 3-stack with 1 left
            // over, plus two copies from the 6-stack. Partial leftovers are not pooled across
            // candidates.
            require(array.getMaxParallelism(context, 10, List.of(array)) == 3, "mixed alternatives did not grant three whole copies");
            // Computing parallelism only simulates, so slot 0 must still hold 3 afterwards.
            require(inventory.getStackInSlot(0).m_41613_() == 3, "array simulation mutated inventory");
            require(MachineTicker.consumeInputs(List.of(array), context, 3) && inventory.getStackInSlot(0).m_41613_() == 1 && inventory.getStackInSlot(1).m_41619_(), "mixed consumption did not preserve partial candidate remainder");
            inventory.setStackInSlot(1, new ItemStack(Items.f_42417_, 2));
            // Slot 0 holds 1 (need 2) and slot 1 holds 2 (need 3). Neither candidate alone covers
            // a copy, so start and consume must both fail without changing either slot.
            require(!array.canStart(context) && !MachineTicker.consumeInputs(List.of(array), context, 1) && inventory.getStackInSlot(0).m_41613_() == 1 && inventory.getStackInSlot(1).m_41613_() == 2, "fractional alternatives were combined or consumed on failure");

            inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 2));
            inventory.setStackInSlot(1, new ItemStack(Items.f_42417_, 3));
            RequirementItem mandatory = new RequirementItem(IOType.INPUT, "minecraft:iron_ingot", 2);
            // Slots hold 2 and 3. The array can be met from slot 1's 3, leaving slot 0's 2 for the
            // mandatory item, so exactly one copy fits.
            require(mandatory.getMaxParallelism(context, 10, List.of(array, mandatory)) == 1, "ordinary input ignored array reservation");
            // Success empties both slots. This shows the earlier array drew from slot 1 rather
            // than from the items the mandatory requirement needed.
            require(MachineTicker.consumeInputs(List.of(array, mandatory), context, 1) && inventory.getStackInSlot(0).m_41619_() && inventory.getStackInSlot(1).m_41619_(), "mandatory ingredient was stolen by an earlier array");
            inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 2));
            // Slot 1 is empty after the previous step, so slot 0's 2 can cover only one of the two
            // arrays. Consumption must be all-or-nothing and keep the 2.
            require(!MachineTicker.consumeInputs(List.of(array, array), context, 1) && inventory.getStackInSlot(0).m_41613_() == 2, "two arrays double-spent inventory");

            RequirementItem tool = new RequirementItem(IOType.INPUT, "minecraft:iron_pickaxe", 1).withConsumeDurability(10);
            inventory.setStackInSlot(2, new ItemStack(Items.f_42385_));
            // The tool requirement comes first and could apply its 10 durability damage before the
            // arrays fail. The check expects damage to stay 0 when the whole list fails.
            require(!MachineTicker.consumeInputs(List.of(tool, array, array), context, 1) && inventory.getStackInSlot(2).m_41773_() == 0, "failed array damaged tool");
            // Slot 0 still holds the 2 left by the failed attempt, enough for one array copy. The
            // tool's damage must reach exactly 10.
            require(MachineTicker.consumeInputs(List.of(tool, array), context, 1) && inventory.getStackInSlot(2).m_41773_() == 10, "array and durability combination failed");

            inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 2));
            // The plan is built against slot 0 holding 2, then the slot is replaced before
            // execute. execute must detect the change, return false and leave the new stack
            // untouched.
            ItemInputPlan plan = ItemInputPlan.plan(context, List.of(array), 1, false);
            inventory.setStackInSlot(0, new ItemStack(Items.f_42415_));
            require(!plan.execute() && inventory.getStackInSlot(0).m_150930_(Items.f_42415_), "stale array plan changed inventory");

            RequirementIngredientArray one = parse("{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"nbt\":{\"quality\":\">=3\"}}]}");
            inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 2));
            // The untagged stack in slot 0 must fail the quality ">=3" pattern.
            require(!one.canStart(context), "array ignored NBT mismatch");
            ItemStack qualified = new ItemStack(Items.f_42416_, 2);
            qualified.m_41784_().m_128405_("quality", 3);
            inventory.setStackInSlot(0, qualified);
            require(one.canStart(context), "array rejected matching NBT");
            // The final flag passed to scaled is true here, unlike the zero scaling above. The
            // consumption below must succeed while leaving both items in place.
            RequirementIngredientArray free = (RequirementIngredientArray) one.scaled(0.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, true);
            require(MachineTicker.consumeInputs(List.of(free), context, 1) && inventory.getStackInSlot(0).m_41613_() == 2, "zero array chance consumed items");
            one.setParallelizeUnaffected(true);
            // With the unaffected flag set, parallelism reaches the full 100 even though only 2
            // items exist. Consuming 100 copies removes a single item, taking 2 to 1.
            require(one.getMaxParallelism(context, 100, List.of(one)) == 100 && MachineTicker.consumeInputs(List.of(one), context, 100) && inventory.getStackInSlot(0).m_41613_() == 1, "unaffected array multiplied input");

            RequirementIngredientArray ore = parse("{\"items\":[{\"item\":\"ore:ingotIron\"}]}");
            // The one qualified item left in slot 0 must satisfy an "ore:" candidate.
            require(ore.canStart(context), "legacy ore/tag alternative did not match");
            // lifecycle reuses the bus inventory. The bus is restored only after lifecycle returns
            // or throws.
            lifecycle(level, origin, inventory, array);
        } finally {
            // Runs even when a check throws, so the world keeps its earlier bus position state.
            BlockDataSnapshot.restore(level, busPos, before, beforeData);
        }
    }

    /**
     * Places a controller at origin, an output bus at offset 2 and a factory controller at offset
     * 3. It saves each position's previous state and data for the finally block.
     */
    private static void lifecycle(ServerLevel level, BlockPos origin, IItemHandlerModifiable inventory, RequirementIngredientArray array) throws Exception {
        BlockPos outputPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 2, 0, 0);
        BlockPos factoryPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 3, 0, 0);
        BlockState oldController = level.m_8055_(origin);
        BlockState oldOutput = level.m_8055_(outputPos);
        BlockState oldFactory = level.m_8055_(factoryPos);
        CompoundTag oldControllerData = BlockDataSnapshot.take(level, origin);
        CompoundTag oldOutputData = BlockDataSnapshot.take(level, outputPos);
        CompoundTag oldFactoryData = BlockDataSnapshot.take(level, factoryPos);
        try {
            // The controller goes on origin itself, so the context's origin now points at a real
            // controller tile.
            level.m_7731_(origin, RegistryBlocks.blockController.get().m_49966_(), 3);
            level.m_7731_(outputPos, RegistryBlocks.itemOutputBus.get().m_49966_(), 3);
            level.m_7731_(factoryPos, RegistryBlocks.blockFactoryController.get().m_49966_(), 3);
            TileController controller = (TileController) level.m_7702_(origin);
            TileFactoryController factory = (TileFactoryController) level.m_7702_(factoryPos);
            IItemHandlerModifiable output = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(outputPos)).getInventory();
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            pattern.addPart(new MachinePattern.Part(2, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine("array_test", "Array test", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            // The recipe consumes the shared array and outputs one diamond per copy. The ordinary
            // and factory runs below both use it.
            MachineRecipe recipe = new MachineRecipe("array_test", "array_lifecycle", 2, List.of(array, new RequirementItem(IOType.OUTPUT, "minecraft:diamond", 1)), null, false, -1, "");
            RecipeCraftingContext run = new RecipeCraftingContext(recipe);
            // Reflection reaches MachineTicker's private static step methods. Both use a null
            // receiver and must be made accessible before invoke.
            Method start = MachineTicker.class.getDeclaredMethod("tryStart", controller.getClass(), MachineContext.class, List.class, run.getClass());
            Method advance = MachineTicker.class.getDeclaredMethod("advance", controller.getClass(), MachineContext.class, List.class, run.getClass());
            start.setAccessible(true); advance.setAccessible(true);
            // Clearing every bus slot removes leftovers from run's checks. After this, the only
            // contents are those set below.
            for (int i = 0; i < inventory.getSlots(); i++) inventory.setStackInSlot(i, ItemStack.f_41583_);

            // The 3 in slot 0 meets the amount-3 candidate exactly, so a successful start must
            // leave the slot empty.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42417_, 3));
            start.invoke(null, controller, context, List.of(recipe), run);
            require(controller.hasActiveRecipe() && inventory.getStackInSlot(0).m_41619_(), "ordinary start did not consume candidate");
            advance.invoke(null, controller, context, List.of(recipe), run);
            advance.invoke(null, controller, context, List.of(recipe), run);
            // The check expects two advance calls to finish the recipe, clear the active recipe
            // and place one diamond in output slot 0.
            require(!controller.hasActiveRecipe() && output.getStackInSlot(0).m_150930_(Items.f_42415_) && output.getStackInSlot(0).m_41613_() == 1, "ordinary array recipe failed completion after consuming input");

            // Output is cleared and both candidates are stocked so the factory can run two copies,
            // one from each candidate.
            output.setStackInSlot(0, ItemStack.f_41583_);
            inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 2));
            inventory.setStackInSlot(1, new ItemStack(Items.f_42417_, 3));
            factory.setFactoryCeiling(1, 2);
            Method factoryStart = FactoryTicker.class.getDeclaredMethod("startOneRecipe", factory.getClass(), DynamicMachine.class, MachineContext.class, List.class);
            factoryStart.setAccessible(true);
            factoryStart.invoke(null, factory, machine, context, List.of(recipe));
            // One thread must start and both slots must empty. That means the factory took one
            // copy from the 2-stack and one from the 3-stack in a single parallel start.
            require(factory.getRunningThreadCount() == 1 && inventory.getStackInSlot(0).m_41619_() && inventory.getStackInSlot(1).m_41619_(), "factory did not consume mixed parallel candidates");
            FactoryRecipeThread thread = factory.getFactoryRecipeThreadList().get(0);
            // tickThread is private and static like the other step methods. It takes the running
            // thread from the factory's thread list.
            Method tick = FactoryTicker.class.getDeclaredMethod("tickThread", thread.getClass(), factory.getClass(), DynamicMachine.class, MachineContext.class, List.class);
            tick.setAccessible(true);
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            tick.invoke(null, thread, factory, machine, context, List.of(recipe));
            // Two ticks must finish the thread. The output then holds two diamonds, one for each
            // parallel copy.
            require(!thread.hasActiveRecipe() && output.getStackInSlot(0).m_150930_(Items.f_42415_) && output.getStackInSlot(0).m_41613_() == 2, "factory parallel array output incorrect");
        } finally {
            // Restores origin and both offsets whether or not a check failed. This runs before
            // run's own finally block restores the bus.
            BlockDataSnapshot.restore(level, origin, oldController, oldControllerData);
            BlockDataSnapshot.restore(level, outputPos, oldOutput, oldOutputData);
            BlockDataSnapshot.restore(level, factoryPos, oldFactory, oldFactoryData);
        }
    }

    /**
     * Builds an INPUT requirement straight from the type without the registry. Malformed JSON or a
     * refused array surfaces as the exception that run's refusal loop catches.
     */
    private static RequirementIngredientArray parse(String json) {
        return (RequirementIngredientArray) new IngredientArrayRequirementType().createRequirement(IOType.INPUT, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * AssertionError is an Error, not an Exception. It is not caught by the refusal loop's
     * RuntimeException handler and propagates out of run after the finally blocks.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new AssertionError(message); }
}
