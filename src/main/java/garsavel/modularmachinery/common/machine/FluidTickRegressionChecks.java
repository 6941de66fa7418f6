/*
 * Runs in-world regression checks on per-tick fluid requirements, throwing an AssertionError at
 * the first check that fails. Requirements are first built from JSON and tested for modifier
 * targeting and option rejection. Six blocks are then placed in a row, their tiles are wired into
 * one MachineContext, and the same tanks, energy hatch and item bus are driven through the shared
 * ticker, the private per-recipe advance step and a factory thread. Tank amounts carry over
 * between checks unless seed resets them. Every touched position is restored at the end, whether
 * the checks pass or not.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.FluidTickIO;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementTypeRegistry;
import garsavel.modularmachinery.common.crafting.requirement.type.Requirements;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Holds only static checks and helpers, with a private constructor so it cannot be instantiated.
 */
public final class FluidTickRegressionChecks {
    private FluidTickRegressionChecks() {}

    /**
     * Needs a ServerLevel where the six positions in a row from origin, facing north, can be
     * overwritten for a while.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // Built-ins must be registered before the registry lookup below, or the lookup returns
        // null and the first require fails.
        Requirements.registerBuiltIns();
        RequirementType type = RequirementTypeRegistry.get(new ResourceLocation("modularmachinery:fluid_pertick"));
        require(type != null, "fluid_pertick was not registered");

        RequirementFluidPerTick input = (RequirementFluidPerTick) type.createRequirement(IOType.INPUT,
                JsonParser.parseString("{\"fluid\":\"minecraft:water\",\"amount\":100,\"nbt\":{\"quality\":\">=3\"}}")
                        .getAsJsonObject());
        RequirementFluidPerTick output = (RequirementFluidPerTick) type.createRequirement(IOType.OUTPUT,
                JsonParser.parseString("{\"fluid\":\"minecraft:lava\",\"amount\":50,\"nbt\":{\"quality\":\"4\"}}")
                        .getAsJsonObject());
        // Operation 1 with multiplier 2 on input fluids should turn the 100 per tick into 200,
        // which proves fluid modifiers reach the per-tick type.
        RecipeModifier modifier = RecipeModifier.deserialize(JsonParser.parseString(
                "{\"target\":\"modularmachinery:fluid\",\"io\":\"input\",\"operation\":1,\"multiplier\":2}")
                .getAsJsonObject());
        RequirementFluidPerTick modified = (RequirementFluidPerTick) modifier.apply(input);
        require(modified.fluid().getAmount() == 200, "upstream fluid modifier does not target per-tick fluid");

        // A chance field is expected to make createRequirement throw a RuntimeException; if it
        // returns normally, rejected stays false and the check fails.
        boolean rejected = false;
        try {
            type.createRequirement(IOType.INPUT, JsonParser.parseString(
                    "{\"fluid\":\"minecraft:water\",\"amount\":100,\"chance\":0.5}").getAsJsonObject());
        } catch (RuntimeException expected) {
            rejected = true;
        }
        require(rejected, "unsupported probabilistic tick rate silently accepted");

        // Index order matters: 0 is the controller at origin, 1 to 4 are the hatches and bus read
        // back by index below, and 5 is the factory controller.
        Block[] blocks = new Block[] {
                RegistryBlocks.blockController.get(),
                RegistryBlocks.fluidInputHatch.get(),
                RegistryBlocks.fluidOutputHatch.get(),
                RegistryBlocks.energyInputHatch.get(),
                RegistryBlocks.itemOutputBus.get(),
                RegistryBlocks.blockFactoryController.get()
        };
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        BlockPos[] positions = new BlockPos[blocks.length];
        MachinePattern pattern = new MachinePattern();
        for (int i = 0; i < blocks.length; i++) {
            // Each block is placed one step further along the north-facing row, so index i also
            // serves as the x offset in the pattern.
            positions[i] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, i, 0, 0);
            before[i] = level.m_8055_(positions[i]);
            // Block entity data is kept and its contents emptied, so that replacing it drops
            // nothing.
            tags[i] = BlockDataSnapshot.take(level, positions[i]);
            // Only the four hatch and bus offsets become pattern parts; the two controllers at
            // indices 0 and 5 stay out of it.
            if (i > 0 && i < 5) pattern.addPart(new MachinePattern.Part(i, 0, 0, "minecraft:air"));
        }
        try {
            // The casts further down depend on each placed block creating the matching block
            // entity at its position.
            for (int i = 0; i < blocks.length; i++) level.m_7731_(positions[i], blocks[i].m_49966_(), 3);
            DynamicMachine machine = new DynamicMachine("fluid_tick_test", "Fluid tick test", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine,
                    new MachineVariables(), pattern);
            TileController controller = (TileController) level.m_7702_(origin);
            TileFluidTank in = (TileFluidTank) level.m_7702_(positions[1]);
            TileFluidTank out = (TileFluidTank) level.m_7702_(positions[2]);
            TileEnergyHatch energy = (TileEnergyHatch) level.m_7702_(positions[3]);
            IItemHandlerModifiable bus = (IItemHandlerModifiable)
                    ((TileItemBus) level.m_7702_(positions[4])).getInventory();
            TileFactoryController factory = (TileFactoryController) level.m_7702_(positions[5]);

            List<Requirement> requirements = List.of(input, output,
                    new RequirementEnergy(IOType.INPUT, 10),
                    new RequirementItem(IOType.OUTPUT, "minecraft:diamond", 1));
            MachineRecipe recipe = recipe(requirements, false);
            // Encodes and decodes with an empty map, then checks that the first requirement still
            // has the per-tick type and an NBT pattern.
            MachineRecipe decoded = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
            require(decoded.requirements().get(0) instanceof RequirementFluidPerTick rate
                            && rate.fluid().getNbt().pattern() != null,
                    "tick rate/NBT lost in network snapshot");

            seed(in, 150);
            // Listing the same requirement twice needs 200 from a 150 tank, so the plan must fail
            // and must leave all 150 in the tank.
            require(FluidTickIO.plan(context, List.of(input, input), 1).failure() != null,
                    "two tick requirements double-counted same input tank");
            require(in.getTank().getFluidAmount() == 150, "planning consumed input");

            seed(in, 600);
            // 600 in the tank at 100 per tick allows 6 copies, which is below the offered ceiling
            // of 10.
            require(input.getMaxParallelism(context, 10, requirements) == 6,
                    "tick parallel grant ignored input limit");
            // The amount the hatch actually accepted is kept, so the energy checks do not rely on
            // the hatch capacity.
            int seededEnergy = energy.getEnergyStorage().receiveEnergy(1_000, false);
            // A null result means the tick ran; at 2 copies it takes 2×100 from 600, leaving 400,
            // adds 2×50 = 100 output tagged quality 4, and spends 2×10 = 20 energy.
            require(MachineTicker.processPerTick(recipe, requirements, context, 2, false) == null,
                    "parallel tick did not execute");
            require(in.getTank().getFluidAmount() == 400 && out.getTank().getFluidAmount() == 100
                            && out.getTank().getFluid().getTag().m_128451_("quality") == 4,
                    "parallel fluid IO or output NBT wrong");
            require(energy.getEnergyStorage().getEnergyStored() == seededEnergy - 20,
                    "parallel energy payment wrong");

            // 50 is below the 100 one copy needs, so the tick must fail and leave fluid, output
            // and energy where the last run left them.
            seed(in, 50);
            require(MachineTicker.processPerTick(recipe, requirements, context, 2, false) != null
                            && in.getTank().getFluidAmount() == 50 && out.getTank().getFluidAmount() == 100
                            && energy.getEnergyStorage().getEnergyStored() == seededEnergy - 20,
                    "fluid shortfall partially paid a tick");
            seed(in, 500);
            // Drains all energy, so the only shortfall is energy and the 500 in the tank must
            // stay.
            energy.getEnergyStorage().extractEnergy(Integer.MAX_VALUE, false);
            require(MachineTicker.processPerTick(recipe, requirements, context, 1, false) != null
                            && in.getTank().getFluidAmount() == 500,
                    "energy shortfall consumed fluid");
            int refillEnergy = energy.getEnergyStorage().receiveEnergy(1_000, false);
            // Fills the output tank to capacity with the output fluid, so the only block is output
            // room; input and the refilled energy must both stay untouched.
            out.getTank().setFluid(new FluidStack(output.fluid().asStack(), out.getTank().getCapacity()));
            require(MachineTicker.processPerTick(recipe, requirements, context, 1, false) != null
                            && in.getTank().getFluidAmount() == 500
                            && energy.getEnergyStorage().getEnergyStored() == refillEnergy,
                    "full output partially paid a tick");
            // Empties the output tank again before the controller runs.
            out.getTank().setFluid(FluidStack.EMPTY);

            // advance is a private static method, so it is looked up by reflection and called with
            // a null receiver.
            Method advance = MachineTicker.class.getDeclaredMethod("advance", TileController.class,
                    MachineContext.class, List.class, RecipeCraftingContext.class);
            advance.setAccessible(true);
            controller.beginRecipe(recipe.registryName(), 2, 1);
            // With an empty input tank the first advance must keep the recipe active, stay at 0
            // ticks and show the fluid input failure status.
            seed(in, 0);
            advance.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
            require(controller.hasActiveRecipe() && controller.getRecipeTicks() == 0
                            && "craftcheck.failure.fluid.input".equals(controller.getStatusMessage()),
                    "ordinary controller did not pause");
            seed(in, 500);
            // After refilling, one advance moves to tick 1 and pays one tick: 500 − 100 = 400.
            advance.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
            require(controller.getRecipeTicks() == 1 && in.getTank().getFluidAmount() == 400,
                    "ordinary controller did not resume");
            // Filling every bus slot with stacks of 64 leaves no room for the item output, so the
            // recipe can reach its last tick but cannot finish.
            for (int i = 0; i < bus.getSlots(); i++) bus.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
            // The second tick is still paid, 400 − 100 = 300, because the recipe duration is 2.
            advance.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
            require(controller.getRecipeTicks() == 2 && in.getTank().getFluidAmount() == 300,
                    "duration tick payment wrong");
            // Three more advances while blocked on the item output must leave the input at 300 and
            // the output at 100.
            for (int i = 0; i < 3; i++) advance.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
            require(in.getTank().getFluidAmount() == 300 && out.getTank().getFluidAmount() == 100,
                    "completed ordinary recipe paid continuous rate while waiting");
            // Emptying slot 0 gives the output somewhere to go, so the next advance finishes the
            // recipe and puts the output in that slot without paying fluid again.
            bus.setStackInSlot(0, ItemStack.f_41583_);
            advance.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
            require(!controller.hasActiveRecipe() && bus.getStackInSlot(0).m_150930_(Items.f_42415_)
                            && in.getTank().getFluidAmount() == 300,
                    "ordinary completion duplicated tick IO");

            // Same requirements with the cancel flag set: once the tank is emptied, one advance
            // must drop the active recipe instead of pausing it.
            MachineRecipe cancel = recipe(requirements, true);
            controller.beginRecipe(cancel.registryName(), 2, 1);
            seed(in, 0);
            advance.invoke(null, controller, context, List.of(cancel), new RecipeCraftingContext(cancel));
            require(!controller.hasActiveRecipe(), "cancelOnPerTickFailure ignored on ordinary controller");

            // tickThread is also private and static, so it is called by reflection with a null
            // receiver.
            Method tickThread = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class,
                    TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            tickThread.setAccessible(true);
            FactoryRecipeThread thread = new FactoryRecipeThread(factory);
            thread.beginRecipe(recipe.registryName(), 2, 1);
            // The input tank is still empty from the cancel check, so the thread must pause at 0
            // ticks and report a blocked reason.
            tickThread.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(thread.getRecipeTicks() == 0 && thread.getBlockedReason() != null,
                    "factory thread did not pause");
            seed(in, 500);
            // Clears the output left from the controller run, so the 100 checked later comes only
            // from this thread's two ticks of 50.
            out.getTank().setFluid(FluidStack.EMPTY);
            tickThread.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(thread.getRecipeTicks() == 1 && in.getTank().getFluidAmount() == 400,
                    "factory thread did not resume");
            // Round-trips the thread through its saved tag, bound to the same factory, and
            // continues with the restored copy.
            CompoundTag saved = thread.serialize();
            thread = FactoryRecipeThread.deserialize(saved, factory);
            require(thread != null && thread.getRecipeTicks() == 1, "factory progress restore failed");
            for (int i = 0; i < bus.getSlots(); i++) bus.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
            // The first call pays tick 2 (400 → 300, output 50 → 100); the second waits on the
            // full bus and must not pay again.
            tickThread.invoke(null, thread, factory, machine, context, List.of(recipe));
            tickThread.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(thread.getRecipeTicks() == 2 && in.getTank().getFluidAmount() == 300
                            && out.getTank().getFluidAmount() == 100,
                    "factory completion wait repeated fluid IO");
            bus.setStackInSlot(0, ItemStack.f_41583_);
            tickThread.invoke(null, thread, factory, machine, context, List.of(recipe));
            require(!thread.hasActiveRecipe() && bus.getStackInSlot(0).m_150930_(Items.f_42415_),
                    "factory did not finish");
            // Reuses the same thread for the cancel recipe; with an empty tank one tick must end
            // the recipe.
            thread.beginRecipe(cancel.registryName(), 2, 1);
            seed(in, 0);
            tickThread.invoke(null, thread, factory, machine, context, List.of(cancel));
            require(!thread.hasActiveRecipe(), "factory ignored cancelOnPerTickFailure");
        } finally {
            // Runs even if a check throws. Each position gets back the state and block entity
            // data recorded before the test blocks were placed.
            for (int i = 0; i < blocks.length; i++) {
                // Puts back each position's recorded block state and block entity data.
                BlockDataSnapshot.restore(level, positions[i], before[i], tags[i]);
            }
        }
    }

    /**
     * Builds a recipe with duration 2 from the given requirements; the boolean sets the
     * cancel-on-per-tick-failure behaviour the checks above test.
     */
    private static MachineRecipe recipe(List<Requirement> requirements, boolean cancel) {
        return new MachineRecipe("fluid_tick_test", "fluid_tick_test", 2, requirements, null,
                cancel, -1, "");
    }

    /**
     * Replaces the tank contents instead of adding, so each call sets an exact amount; zero gives
     * an empty-input case.
     */
    private static void seed(TileFluidTank tank, int amount) {
        CompoundTag tag = new CompoundTag();
        // Quality 3 is the lowest value that satisfies the input's ">=3" NBT pattern.
        tag.m_128405_("quality", 3);
        tank.getTank().setFluid(new FluidStack(Fluids.f_76193_, amount, tag));
    }

    private static void require(boolean ok, String message) {
        // AssertionError is not a RuntimeException, so it passes through any RuntimeException
        // handler up to the caller, while the finally block still restores the world.
        if (!ok) throw new AssertionError(message);
    }
}
