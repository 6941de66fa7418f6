/*
 * Runs an in-world check that selector tags on requirements and structure parts route each
 * resource only to parts carrying the same tag, and throws AssertionError on the first failure. It
 * parses tagged requirements through the recipe loader, checks that they survive scaling and
 * snapshot encoding, and rejects malformed tags. Then, for each horizontal facing, it builds a
 * fourteen-block row of alternating red and blue parts between a controller and a factory
 * controller. Against that row it exercises start checks, batch sizing, consumption, per-tick
 * charging, output waiting, save and reload, smart interface data and factory threads, and
 * restores every touched position afterwards. Private ticker and loader methods are reached
 * through reflection.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.FluidInputPlan;
import garsavel.modularmachinery.common.crafting.helper.FluidTickIO;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFuel;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementInterfaceNumInput;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

public final class SelectorTagRegressionChecks {
    private SelectorTagRegressionChecks() {
    }

    /**
     * Throws AssertionError naming the broken behaviour, or any reflection failure. Requirements
     * parsed here keep list order, so indices 0 to 5 below mean item input, item output, fluid
     * input, fluid output, per-tick fluid input and energy input.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The requirement parser is private, so it is reached through reflection.
        Method parseRequirement = RecipeLoader.class.getDeclaredMethod("parseRequirement", String.class, JsonObject.class);
        parseRequirement.setAccessible(true);
        RecipeLoader recipeLoader = new RecipeLoader();
        List<String> examples = List.of(
                "{\"type\":\"modularmachinery:item\",\"item\":\"minecraft:coal\",\"amount\":2,\"io-type\":\"input\"}",
                "{\"type\":\"modularmachinery:item\",\"item\":\"minecraft:diamond\",\"amount\":2,\"io-type\":\"output\"}",
                "{\"type\":\"modularmachinery:fluid\",\"fluid\":\"minecraft:water\",\"amount\":30,\"io-type\":\"input\"}",
                "{\"type\":\"modularmachinery:fluid\",\"fluid\":\"minecraft:lava\",\"amount\":20,\"io-type\":\"output\"}",
                "{\"type\":\"modularmachinery:fluid_pertick\",\"fluid\":\"minecraft:water\",\"amount\":5,\"io-type\":\"input\"}",
                "{\"type\":\"modularmachinery:energy\",\"energyPerTick\":10,\"io-type\":\"input\"}"
        );
        List<Requirement> requirements = new ArrayList<>();
        for (String example : examples) {
            JsonObject json = JsonParser.parseString(example).getAsJsonObject();
            // Every example gets the red tag, so the whole list later acts only through red-tagged
            // parts.
            json.addProperty("selector-tag", "red");
            Requirement requirement = (Requirement) parseRequirement.invoke(recipeLoader, "selector_fixture", json);
            require(requirement != null && "red".equals(requirement.getSelectorTag()), "loader ignored selector");
            // Scaling by 2 yields a separate requirement whose tag is checked; the unscaled
            // original is the one stored in the list.
            Requirement scaled = requirement.scaled(2.0F, RecipeModifier.OPERATION_MULTIPLY, requirement.getIOType(), false);
            require("red".equals(scaled.getSelectorTag()), "modifier lost selector");
            requirements.add(requirement);
        }

        MachineRecipe sourceRecipe = new MachineRecipe("selector_fixture", "selector_recipe", 2, requirements, null, false, -1, "");
        var snapshot = RecipeSnapshotCodec.encode(sourceRecipe, Map.of());
        // The decoded copy stands for a recipe received by a client; it is used later to finish a
        // job after reload.
        MachineRecipe transferred = RecipeSnapshotCodec.decode(snapshot);
        require(transferred.requirements().stream().allMatch(r -> "red".equals(r.getSelectorTag())), "snapshot dropped selector");

        // Each non-string JSON value (null, array, number, boolean, object) must make the loader
        // return null and make SelectorTags.read throw, so recipe parsing and structure parsing
        // both reject it.
        for (String invalid : List.of("null", "[]", "12", "false", "{}")) {
            JsonObject json = JsonParser.parseString("{\"type\":\"modularmachinery:item\",\"item\":\"minecraft:coal\",\"io-type\":\"input\"}").getAsJsonObject();
            json.add("selector-tag", JsonParser.parseString(invalid));
            require(parseRequirement.invoke(recipeLoader, "bad_selector", json) == null, "invalid recipe selector accepted");
            boolean threw = false;
            try {
                SelectorTags.read(json);
            } catch (JsonParseException ignored) {
                threw = true;
            }
            require(threw, "invalid structure selector accepted");
        }
        // An empty string reads as null, which means no selector restriction rather than a tag of
        // its own.
        require(SelectorTags.read(JsonParser.parseString("{\"selector-tag\":\"\"}").getAsJsonObject()) == null, "empty selector must be unrestricted");
        checkDynamicTags();

        // Position i in the row holds blocks[i]: the controller at 0, the factory controller at
        // 13, and between them pairs of input bus, output bus, fluid input, fluid output, energy
        // input and smart interface.
        Block[] blocks = new Block[] {
                RegistryBlocks.blockController.get(),
                RegistryBlocks.itemInputBus.get(),
                RegistryBlocks.itemInputBus.get(),
                RegistryBlocks.itemOutputBus.get(),
                RegistryBlocks.itemOutputBus.get(),
                RegistryBlocks.fluidInputHatch.get(),
                RegistryBlocks.fluidInputHatch.get(),
                RegistryBlocks.fluidOutputHatch.get(),
                RegistryBlocks.fluidOutputHatch.get(),
                RegistryBlocks.energyInputHatch.get(),
                RegistryBlocks.energyInputHatch.get(),
                RegistryBlocks.smartInterface.get(),
                RegistryBlocks.smartInterface.get(),
                RegistryBlocks.blockFactoryController.get()
        };
        // Parameter types must match the private signatures exactly, or getDeclaredMethod throws
        // NoSuchMethodException.
        Method advance = MachineTicker.class.getDeclaredMethod("advance", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
        Method startRecipe = FactoryTicker.class.getDeclaredMethod("startOneRecipe", TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
        Method tickThread = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
        advance.setAccessible(true);
        startRecipe.setAccessible(true);
        tickThread.setAccessible(true);

        // The row is rebuilt for each horizontal facing, so selector routing is checked in every
        // rotation.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos[] positions = new BlockPos[blocks.length];
            BlockState[] previous = new BlockState[blocks.length];
            CompoundTag[] previousData = new CompoundTag[blocks.length];
            JsonArray parts = new JsonArray();
            for (int i = 0; i < positions.length; i++) {
                // toWorldOffset places index i along the pattern's x axis as rotated for this
                // facing; the prior block state is recorded before anything changes.
                positions[i] = StructureMatcher.toWorldOffset(origin, facing, i, 0, 0);
                previous[i] = level.m_8055_(positions[i]);
                // Controller and factory controller are not structure parts.
                if (i <= 0 || i >= 13) {
                    continue;
                }
                JsonObject part = new JsonObject();
                part.addProperty("x", i);
                part.addProperty("elements", ForgeRegistries.BLOCKS.getKey(blocks[i]).toString());
                // Alternating tags make indices 1, 3, …, 11 blue and 2, 4, …, 12 red, so each pair
                // has one part per group; x equals the row index, so pattern parts line up with
                // positions.
                part.addProperty("selector-tag", i % 2 == 0 ? "red" : "blue");
                parts.add(part);
            }
            JsonObject machineJson = new JsonObject();
            machineJson.addProperty("registryname", "selector_fixture");
            machineJson.add("parts", parts);
            MachineLoader loader = machineLoader(machineJson);
            // The fixture defines one machine, so the first value is that machine.
            DynamicMachine machine = loader.getMachines().values().iterator().next();
            // Rebuilding from the loader's snapshot mimics client sync; equal part lists show that
            // tags travel with the structure.
            MachineLoader clientLoader = MachineLoader.fromSnapshot(loader.snapshot());
            DynamicMachine clientMachine = clientLoader.getMachines().values().iterator().next();
            require(clientMachine.getPattern().getParts().equals(machine.getPattern().getParts()), "structure tags lost in sync");

            try {
                for (int i = 0; i < blocks.length; i++) {
                    // Saved block data is captured per position before placement, so the finally
                    // block can put it back.
                    previousData[i] = BlockDataSnapshot.take(level, positions[i]);
                    level.m_7731_(positions[i], blocks[i].m_49966_(), 3);
                }
                MachineContext context = new MachineContext(level, origin, facing, machine, loader.getVariables(),
                        machine.getPattern());
                // Six parts carry each tag. Selecting blue from a red view must still yield six
                // rather than an empty intersection, and an unknown tag must yield none instead of
                // falling back to all parts.
                require(context.forSelector("red").getComponentPositions().size() == 6, "selector views leaked or fell back");
                require(context.forSelector("red").forSelector("blue").getComponentPositions().size() == 6, "selector views leaked or fell back");
                require(context.forSelector("missing").getComponentPositions().isEmpty(), "selector views leaked or fell back");

                // Positions 1 to 10 alternate blue and red; the casts assume the placed blocks
                // created these tile entity types.
                IItemHandlerModifiable blueInput = itemHandler(level, positions[1]);
                IItemHandlerModifiable redInput = itemHandler(level, positions[2]);
                IItemHandlerModifiable blueOutput = itemHandler(level, positions[3]);
                IItemHandlerModifiable redOutput = itemHandler(level, positions[4]);
                TileFluidTank blueFluidInput = (TileFluidTank) level.m_7702_(positions[5]);
                TileFluidTank redFluidInput = (TileFluidTank) level.m_7702_(positions[6]);
                TileFluidTank blueFluidOutput = (TileFluidTank) level.m_7702_(positions[7]);
                TileFluidTank redFluidOutput = (TileFluidTank) level.m_7702_(positions[8]);
                TileEnergyHatch blueEnergy = (TileEnergyHatch) level.m_7702_(positions[9]);
                TileEnergyHatch redEnergy = (TileEnergyHatch) level.m_7702_(positions[10]);

                // At first only blue stock exists, so the red-tagged requirements must not see it.
                blueInput.setStackInSlot(0, new ItemStack(Items.f_42413_, 16));
                blueFluidInput.getTank().setFluid(new FluidStack(Fluids.f_76193_, 400));
                int blueEnergyReceived = blueEnergy.getEnergyStorage().receiveEnergy(1000, false);

                // Indices 0, 2 and 5 are the red item, fluid and energy inputs; each must fail
                // even though blue holds stock.
                require(!requirements.get(0).canStart(context), "wrong-group input/energy accepted");
                require(!requirements.get(2).canStart(context), "wrong-group input/energy accepted");
                require(!requirements.get(5).canStart(context), "wrong-group input/energy accepted");

                // A requirement with no tag may use any part, so the blue stock satisfies it. The
                // tag "Red" matches no part because comparison is case-sensitive.
                RequirementItem untaggedRequirement = new RequirementItem(IOType.INPUT, "minecraft:coal", 1);
                require(untaggedRequirement.canStart(context), "unselected requirement excluded tagged bus");
                untaggedRequirement.setSelectorTag("Red");
                require(!untaggedRequirement.canStart(context), "selector matching is not exact");

                redInput.setStackInSlot(0, new ItemStack(Items.f_42413_, 8));
                redFluidInput.getTank().setFluid(new FluidStack(Fluids.f_76193_, 200));
                int redEnergyReceived = redEnergy.getEnergyStorage().receiveEnergy(1000, false);

                // Red stock alone sets the batch: 8 items at 2 per run allow 4, and 200 fluid at
                // 30 allows 6, so the result is 4, below the cap of 8. Counting blue's 16 items as
                // well would raise it.
                int redParallelism = MachineTicker.effectiveParallelism(sourceRecipe, requirements, context, 8);
                require(redParallelism == 4, "wrong-group stock increased batch size");
                // At parallelism 2 each input is doubled: 2×2 = 4 items leave red (8→4) and 30×2 =
                // 60 fluid leaves red (200→140), while blue stays at 16 and 400.
                MachineTicker.setParallelism(requirements, 2);
                require(MachineTicker.consumeInputs(requirements, context, 2), "selected startup consumed another group");
                require(redInput.getStackInSlot(0).m_41613_() == 4, "selected startup consumed another group");
                require(blueInput.getStackInSlot(0).m_41613_() == 16, "selected startup consumed another group");
                require(redFluidInput.getTank().getFluidAmount() == 140, "selected startup consumed another group");
                require(blueFluidInput.getTank().getFluidAmount() == 400, "selected startup consumed another group");

                TileController controller = (TileController) level.m_7702_(origin);
                controller.beginRecipe(sourceRecipe.registryName(), 2, 2);
                // Filling every red output slot blocks completion, because outputs may land only
                // in red parts even though the blue output has room.
                for (int slot = 0; slot < redOutput.getSlots(); slot++) {
                    redOutput.setStackInSlot(slot, new ItemStack(Items.f_42594_, 64));
                }
                // Of three ticks, per-tick costs are charged for two: fluid at 5×2 per tick takes
                // 140→120, and energy at 10×2 per tick takes 40. The third tick waits on full
                // outputs without charging or finishing.
                for (int tick = 0; tick < 3; tick++) {
                    advance.invoke(null, controller, context, List.of(sourceRecipe), new RecipeCraftingContext(sourceRecipe));
                }
                require(controller.hasActiveRecipe(), "selected tick/output waiting leaked resources");
                require(controller.getRecipeTicks() == 2, "selected tick/output waiting leaked resources");
                // Nothing may spill into the blue output while red is full.
                require(count(blueOutput, Items.f_42415_) == 0, "selected tick/output waiting leaked resources");
                require(redFluidInput.getTank().getFluidAmount() == 120, "selected tick/output waiting leaked resources");
                require(blueFluidInput.getTank().getFluidAmount() == 400, "selected tick/output waiting leaked resources");
                require(redEnergy.getEnergyStorage().getEnergyStored() == redEnergyReceived - 40,
                        "selected tick/output waiting leaked resources");
                require(blueEnergy.getEnergyStorage().getEnergyStored() == blueEnergyReceived,
                        "selected tick/output waiting leaked resources");

                // Reload the controller from its own saved state before finishing with the synced machine.
                controller.m_142466_(controller.m_187482_());
                // Freeing the red output lets the next tick complete. The context now uses the
                // synced machine and the decoded recipe, so completion depends on tags that
                // survived reload, sync and encoding.
                clear(redOutput);
                context = new MachineContext(level, origin, facing, clientMachine, loader.getVariables(), clientMachine.getPattern());
                advance.invoke(null, controller, context, List.of(transferred), new RecipeCraftingContext(transferred));
                // Outputs double for the batch of 2: 2×2 = 4 items and 20×2 = 40 fluid arrive in
                // red, and nothing arrives in blue.
                require(!controller.hasActiveRecipe(), "completion after reload ignored output selectors");
                require(count(redOutput, Items.f_42415_) == 4, "completion after reload ignored output selectors");
                require(count(blueOutput, Items.f_42415_) == 0, "completion after reload ignored output selectors");
                require(redFluidOutput.getTank().getFluidAmount() == 40, "completion after reload ignored output selectors");
                require(blueFluidOutput.getTank().getFluidAmount() == 0, "completion after reload ignored output selectors");

                // These helpers share this context and leave stock changed; each one sets the
                // amounts it relies on before checking.
                checkSharedInputs(context, redInput, blueInput, redFluidInput, requirements);
                checkAdvancedInputs(context, redInput, blueInput);
                checkEnergyAndRate(context, redEnergy, blueEnergy, redFluidInput, redFluidOutput);

                // Smart interface 11 (blue) gets voltage 99 and 12 (red) gets 3, loaded as saved
                // state so the bound data is present when the requirement reads it.
                for (int index : new int[] { 11, 12 }) {
                    CompoundTag state = new CompoundTag();
                    CompoundTag dataEntry = new CompoundTag();
                    ListTag boundData = new ListTag();
                    dataEntry.m_128359_("key", "voltage");
                    dataEntry.m_128347_("number", index == 12 ? 3.0D : 99.0D);
                    boundData.add(dataEntry);
                    state.m_128365_("boundData", boundData);
                    ((TileSmartInterface) level.m_7702_(positions[index])).m_142466_(state);
                }
                // The range 2 to 4 accepts red's 3 and rejects blue's 99, showing that each tag
                // reads its own interface's datum.
                RequirementInterfaceNumInput numberRequirement = new RequirementInterfaceNumInput("voltage", 2.0F, 4.0F);
                numberRequirement.setSelectorTag("red");
                require(numberRequirement.canStart(context), "smart interface selector chose wrong datum");
                numberRequirement.setSelectorTag("blue");
                require(!numberRequirement.canStart(context), "smart interface selector ignored range");

                // Red input is refilled to 8 and red output cleared, so the factory run starts
                // from known stock.
                redInput.setStackInSlot(0, new ItemStack(Items.f_42413_, 8));
                clear(redOutput);
                TileFactoryController factory = (TileFactoryController) level.m_7702_(positions[13]);
                // The recipe holds only the red item input and item output, so the factory's batch
                // depends on the red bus alone.
                MachineRecipe simpleRecipe = new MachineRecipe("selector_fixture", "selector_factory", 1,
                        List.of(requirements.get(0), requirements.get(1)), null, false, -1, "");
                machine.setInternalParallelism(2);
                factory.setFactoryCeiling(2, 2);
                // Starting twice with one recipe must leave one thread, since the same recipe may
                // not run twice at once. That thread's batch of 2 takes 2×2 = 4 items and leaves
                // 4.
                startRecipe.invoke(null, factory, machine, context, List.of(simpleRecipe));
                startRecipe.invoke(null, factory, machine, context, List.of(simpleRecipe));
                require(factory.getActiveThreadCount() == 1, "factory selector batch or unique recipe rule failed");
                require(redInput.getStackInSlot(0).m_41613_() == 4, "factory selector batch or unique recipe rule failed");
                // The factory is reloaded from its own saved data to check that each thread keeps
                // its selector-bound job.
                factory.m_142466_(factory.m_187482_());
                List<FactoryRecipeThread> threads = factory.getFactoryRecipeThreadList();
                // Ticking each restored thread finishes the job, which must put 2×2 = 4 items in
                // red output only.
                for (FactoryRecipeThread thread : threads) {
                    tickThread.invoke(null, thread, factory, machine, context, List.of(simpleRecipe));
                }
                require(count(redOutput, Items.f_42415_) == 4, "factory selector lost on saved job");
                require(count(blueOutput, Items.f_42415_) == 0, "factory selector lost on saved job");
            } finally {
                // Runs even when a check throws, putting back each position's prior block and
                // saved data before the next facing or the caller sees the world.
                for (int i = 0; i < blocks.length; i++) {
                    BlockDataSnapshot.restore(level, positions[i], previous[i], previousData[i]);
                }
            }
        }
    }

    /**
     * Requirements competing for the same red stock must be planned together: when the stock
     * covers only one of them, planning fails and nothing is consumed.
     */
    private static void checkSharedInputs(MachineContext context, IItemHandlerModifiable red,
                                          IItemHandlerModifiable blue, TileFluidTank redFluidInput,
                                          List<Requirement> baseRequirements) {
        // Red holds 1 item and blue is empty; the red-tagged and untagged requirements each need
        // 1, so sharing the one slot must be refused.
        red.setStackInSlot(0, new ItemStack(Items.f_42413_, 1));
        clear(blue);
        RequirementItem tagged = new RequirementItem(IOType.INPUT, "minecraft:coal", 1);
        tagged.setSelectorTag("red");
        RequirementItem untagged = new RequirementItem(IOType.INPUT, "minecraft:coal", 1);
        List<Requirement> item = List.of(tagged, untagged);
        require(!ItemInputPlan.plan(context, item, 1, false).valid(), "tagged/untagged item requirements double-spent a slot");
        // Consumption is all-or-nothing: after the failure the red stack still holds 1.
        require(!MachineTicker.consumeInputs(item, context, 1) && red.getStackInSlot(0).m_41613_() == 1,
                "tagged/untagged item requirements double-spent a slot");
        // Two red requirements of 30 need 60 from a 50 tank, so the fluid plan fails and the tank
        // stays at 50.
        redFluidInput.getTank().setFluid(new FluidStack(Fluids.f_76193_, 50));
        RequirementFluid sameFluid = new RequirementFluid(IOType.INPUT, "minecraft:water", 30);
        sameFluid.setSelectorTag("red");
        require(!FluidInputPlan.plan(context, List.of(sameFluid, sameFluid), 1).valid(), "selected fluid inputs double-spent a tank");
        require(!MachineTicker.consumeInputs(List.of(sameFluid, sameFluid), context, 1)
                && redFluidInput.getTank().getFluidAmount() == 50, "selected fluid inputs double-spent a tank");

        // With 50 red fluid at 30 per run the batch is 1 (50/30 rounded down), even though blue
        // still holds 400 that must not count.
        redFluidInput.getTank().setFluid(new FluidStack(Fluids.f_76193_, 50));
        RequirementFluid waterInput = (RequirementFluid) baseRequirements.get(2);
        require(waterInput.getMaxParallelism(context, 8, List.of(waterInput)) == 1,
                "selected fluid batch borrowed another group");
    }

    /**
     * Fuel, ingredient-array and durability-consuming requirements must honour the red tag, share
     * reservations within one plan, and keep the tag through snapshot and scaling.
     */
    private static void checkAdvancedInputs(MachineContext context, IItemHandlerModifiable red,
                                            IItemHandlerModifiable blue) {
        clear(red);
        clear(blue);
        // Only blue has stock, so both red requirements must fail to start.
        blue.setStackInSlot(0, new ItemStack(Items.f_42413_, 16));
        RequirementFuel fuel = new RequirementFuel(1600, 1.0F, RecipeNbt.EMPTY);
        fuel.setSelectorTag("red");
        RequirementIngredientArray array = new RequirementIngredientArray(List.of(new RequirementItem(
                IOType.INPUT, "minecraft:coal", 1)), 1.0F);
        array.setSelectorTag("red");
        require(!fuel.canStart(context) && !array.canStart(context),
                "fuel/array borrowed wrong group");

        // Executing one plan for the fuel and the array must draw only on red's two items and
        // leave blue's 16 untouched.
        red.setStackInSlot(0, new ItemStack(Items.f_42413_, 2));
        ItemInputPlan combined = ItemInputPlan.plan(context, List.of(fuel, array), 1, false);
        require(combined.execute(), "fuel/array routing or shared reservation incorrect");
        require(red.getStackInSlot(0).m_41619_() && blue.getStackInSlot(0).m_41613_() == 16,
                "fuel/array routing or shared reservation incorrect");

        // At 3 per run and batch 2, the red tool must show 6 while the identical blue tool stays
        // at 0, so durability follows the tag.
        RequirementItem taggedTool = new RequirementItem(IOType.INPUT,
                "minecraft:iron_pickaxe", 1).withConsumeDurability(3);
        taggedTool.setSelectorTag("red");
        red.setStackInSlot(0, new ItemStack(Items.f_42385_));
        blue.setStackInSlot(0, new ItemStack(Items.f_42385_));
        require(ItemInputPlan.plan(context, List.of(taggedTool), 2, false).execute(),
                "durability routed to wrong tool");
        require(red.getStackInSlot(0).m_41773_() == 6 && blue.getStackInSlot(0).m_41773_() == 0,
                "durability routed to wrong tool");

        // The tool, fuel and array go through encode and decode, each decoded one is then scaled,
        // and every result must still carry red.
        MachineRecipe advanced = new MachineRecipe("selector_fixture", "extras", 1,
                List.of(taggedTool, fuel, array), null, false, -1, "");
        var bytes = RecipeSnapshotCodec.encode(advanced, Map.of());
        MachineRecipe transferred = RecipeSnapshotCodec.decode(bytes);
        require(transferred.requirements().stream().allMatch(r -> "red".equals(r.getSelectorTag())
                        && "red".equals(r.scaled(2.0F, RecipeModifier.OPERATION_MULTIPLY, r.getIOType(), false).getSelectorTag())),
                "advanced selector lost on sync/modifier");
    }

    /**
     * Checks energy and per-tick fluid outside full recipe runs: an empty red hatch must not draw
     * on blue energy, overlapping energy needs are paid in full or not at all, and per-tick fluid
     * moves only through red tanks.
     */
    private static void checkEnergyAndRate(MachineContext context, TileEnergyHatch redEnergy,
                                           TileEnergyHatch blueEnergy, TileFluidTank redFluidInput,
                                           TileFluidTank redFluidOutput) {
        // Draining red first leaves blue as the only energy source, which the red requirement must
        // ignore.
        redEnergy.consumeInternal(Integer.MAX_VALUE, false);
        RequirementEnergy energyInput = new RequirementEnergy(IOType.INPUT, 10);
        energyInput.setSelectorTag("red");
        MachineRecipe energyRecipe = new MachineRecipe("selector_fixture", "energy", 1,
                List.of(energyInput), null, false, -1, "");
        int blueEnergyBefore = blueEnergy.getEnergyStorage().getEnergyStored();
        require(!MachineTicker.consumeEnergyTick(energyRecipe, context, 1)
                        && blueEnergy.getEnergyStorage().getEnergyStored() == blueEnergyBefore,
                "energy-only path borrowed wrong group");
        // 15 energy cannot pay two 10-per-tick requirements (20 in total), so processPerTick
        // returns a failure and the 15 stays untaken.
        redEnergy.getEnergyStorage().receiveEnergy(15, false);
        require(MachineTicker.processPerTick(energyRecipe, List.of(energyInput, energyInput), context, 1, false)
                        != null && redEnergy.getEnergyStorage().getEnergyStored() == 15,
                "overlapping selected energy partly paid");

        // At batch 2 the 5-per-tick input takes all 10 red water, and the output adds 5×2 = 10
        // lava to red.
        redFluidInput.getTank().setFluid(new FluidStack(Fluids.f_76193_, 10));
        redFluidOutput.getTank().setFluid(FluidStack.EMPTY);
        RequirementFluidPerTick input = new RequirementFluidPerTick(new RequirementFluid(
                IOType.INPUT, "minecraft:water", 5));
        input.setSelectorTag("red");
        RequirementFluidPerTick output = new RequirementFluidPerTick(new RequirementFluid(
                IOType.OUTPUT, "minecraft:lava", 5));
        output.setSelectorTag("red");
        var plan = FluidTickIO.plan(context, List.of(input, output), 2);
        require(plan.execute(), "per-tick selected fluid routing incorrect");
        require(redFluidInput.getTank().getFluidAmount() == 0 && redFluidOutput.getTank().getFluidAmount() == 10,
                "per-tick selected fluid routing incorrect");
        // The red tank is now empty, so the rate must not fall back to the blue tank.
        require(FluidTickIO.plan(context, List.of(input), 1).failure() != null, "fluid rate borrowed wrong group");
    }

    /**
     * Loads a machine with one old-tagged static part and a dynamic line pattern expanded to size
     * 2. It requires six parts, four red and two blue, so every part is red or blue and none keeps
     * the old tag.
     */
    private static void checkDynamicTags() {
        JsonObject machine = JsonParser.parseString("""
                {"registryname":"dynamic_tags","parts":[{"x":3,"elements":"minecraft:stone","selector-tag":"old"}],
                 "dynamic-patterns":[{"name":"line","faces":["north"],"minSize":1,"maxSize":2,
                   "structure-size-offset-start":{"x":3},"structure-size-offset":{"z":2},
                   "parts":[{"x":[0,1],"elements":"minecraft:iron_block","selector-tag":"red"}],
                   "parts-end":[{"x":[0,1],"elements":"minecraft:gold_block","selector-tag":"blue"}]}]}
                """).getAsJsonObject();
        DynamicMachine loaded = machineLoader(machine).getMachines().values().iterator().next();
        // Size 2 repeats the two-position red row twice (4 parts), and the end row adds two blue
        // parts.
        MachinePattern expanded = MachineFormation.effectivePattern(loaded, Map.of("line", 2));
        require(expanded.size() == 6, "dynamic arrays/merge lost or retained stale tags");
        require(expanded.getParts().stream().filter(part -> "red".equals(part.selectorTag())).count() == 4,
                "dynamic arrays/merge lost or retained stale tags");
        require(expanded.getParts().stream().filter(part -> "blue".equals(part.selectorTag())).count() == 2,
                "dynamic arrays/merge lost or retained stale tags");
    }

    /**
     * Wraps one machine definition under the key selector_fixture, with empty variables, in the
     * snapshot shape that MachineLoader.fromSnapshot reads.
     */
    private static MachineLoader machineLoader(JsonObject machine) {
        JsonObject snapshot = new JsonObject();
        JsonObject machines = new JsonObject();
        machines.add("selector_fixture", machine);
        snapshot.add("variables", new JsonObject());
        snapshot.add("machines", machines);
        return MachineLoader.fromSnapshot(snapshot);
    }

    private static IItemHandlerModifiable itemHandler(ServerLevel level, BlockPos pos) {
        // The cast assumes the bus inventory also supports setting slots directly, which the
        // checks use to place stock.
        return (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(pos)).getInventory();
    }

    private static void clear(IItemHandlerModifiable handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            handler.setStackInSlot(slot, ItemStack.f_41583_);
        }
    }

    /**
     * Sums stack sizes over matching slots, so items split across slots still count fully.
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
     * Throws AssertionError directly rather than using assert, so the checks run even when JVM
     * assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
