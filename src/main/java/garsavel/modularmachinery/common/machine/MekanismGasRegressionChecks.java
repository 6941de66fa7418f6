/*
 * Builds real hatches and an item bus in the given level and checks the Mekanism gas path end to
 * end. It covers handler insert, simulate and stacking, saving and reloading, gas and gas_pertick
 * requirements, planning across several hatches, all-or-nothing consumption, output allocation and
 * recipe snapshot encoding. Each step checks amounts with require, which throws at the first
 * mismatch. The three touched positions are captured first and restored in finally whether the
 * checks pass or throw. Without Mekanism loaded it returns before touching the world.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementTypeRegistry;
import garsavel.modularmachinery.common.crafting.requirement.type.Requirements;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;
import garsavel.modularmachinery.integration.mekanism.GasIOPlan;
import garsavel.modularmachinery.integration.mekanism.GasTickIO;
import garsavel.modularmachinery.integration.mekanism.MekanismGasBridge;
import garsavel.modularmachinery.integration.mekanism.RequirementGas;
import garsavel.modularmachinery.integration.mekanism.RequirementGasPerTick;

import java.util.List;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandlerModifiable;

/** Regression checks for the Mekanism gas integration. */
public final class MekanismGasRegressionChecks {
    /**
     * Static-only holder; never instantiated.
     */
    private MekanismGasRegressionChecks() {
    }

    public static void run(ServerLevel level, BlockPos pos) {
        if (!ModList.get().isLoaded("mekanism")) return;
        // Two extra positions derived from pos hold a second hatch and an item bus; their old
        // states and block entity data are captured for restoring.
        BlockPos secondPos = pos.m_122029_();
        BlockPos itemPos = pos.m_122012_();
        BlockState old = level.m_8055_(pos);
        BlockState oldSecond = level.m_8055_(secondPos);
        BlockState oldItem = level.m_8055_(itemPos);
        CompoundTag oldData = BlockDataSnapshot.take(level, pos);
        CompoundTag oldSecondData = BlockDataSnapshot.take(level, secondPos);
        CompoundTag oldItemData = BlockDataSnapshot.take(level, itemPos);
        try {
            level.m_7731_(pos, RegistryBlocks.fluidInputHatch.get().m_49966_(), 3);
            // Placing the block must have created a TileFluidTank at pos, or nothing below can
            // run.
            require(level.m_7702_(pos) instanceof TileFluidTank, "gas fixture tile missing");
            TileFluidTank hatch = (TileFluidTank) level.m_7702_(pos);
            IGasHandler gas = hatch.getCapability(MekanismGasBridge.capability())
                    .orElseThrow(() -> new IllegalStateException("gas capability missing"));
            Gas hydrogen = MekanismAPI.gasRegistry().getValue(new ResourceLocation("mekanism:hydrogen"));
            require(hydrogen != null, "Mekanism hydrogen missing");
            // All later amounts in this block are traced from these 500 units.
            GasStack source = new GasStack(hydrogen, 500);
            // A simulated insert returns what did not fit, so an amount of 0 means all 500 would
            // fit.
            require(gas.insertChemical(0, source, Action.SIMULATE).getAmount() == 0, "gas simulate did not fit");
            // Simulating must leave the hatch empty.
            require(!hatch.hasGas(), "gas simulate mutated hatch");
            // Executing returns an empty remainder and leaves exactly 500 in the hatch.
            require(gas.insertChemical(0, source, Action.EXECUTE).isEmpty() && hatch.getGasAmount() == 500,
                    "gas execute failed");
            // While the hatch holds gas, a fill with 100 water must accept 0.
            require(hatch.getTank().fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE) == 0,
                    "fluid entered gas-filled hatch");
            // A simulated 100 more hydrogen must fit fully while the stored amount stays 500.
            require(gas.insertChemical(0, new GasStack(hydrogen, 100), Action.SIMULATE).getAmount() == 0
                    && hatch.getGasAmount() == 500, "same gas did not stack");
            Gas other = MekanismAPI.gasRegistry().getValue(new ResourceLocation("mekanism:oxygen"));
            if (other != null) {
                // Only checked when oxygen is registered; the whole 100 must come back as
                // remainder, so the hydrogen is kept.
                require(gas.insertChemical(0, new GasStack(other, 100), Action.EXECUTE).getAmount() == 100,
                        "different gas replaced existing gas");
            }
            CompoundTag saved = hatch.m_5995_();
            hatch.clearGas();
            hatch.m_142466_(saved);
            // The saved tag is applied after clearing, so 500 can only reappear from the tag
            // itself.
            require(hatch.hasGas() && hatch.getGasAmount() == 500, "gas NBT did not round-trip");

            // Built-in types must be registered before the lookups below can find gas and
            // gas_pertick.
            Requirements.registerBuiltIns();
            require(RequirementTypeRegistry.get(new ResourceLocation("modularmachinery:gas")) != null,
                    "gas requirement type was not registered");
            require(RequirementTypeRegistry.get(new ResourceLocation("modularmachinery:gas_pertick")) != null,
                    "gas_pertick requirement type was not registered");
            RequirementGas requirement = new RequirementGas(IOType.INPUT, "mekanism:hydrogen", 100, 1F);
            MachinePattern pattern = new MachinePattern();
            DynamicMachine machine = new DynamicMachine("gas_test", "gas_test", pattern);
            MachineContext context = new MachineContext(level, pos, Direction.NORTH, machine, new MachineVariables(), pattern);
            // Limits the requirement to this one hatch instead of using the empty pattern.
            context.overrideComponentPositions(List.of(pos));
            require(requirement.canStart(context), "gas requirement did not see hatch contents");
            // Consuming 100 from 500 must leave 400.
            require(requirement.consume(context, 1) && hatch.getGasAmount() == 400,
                    "gas requirement did not consume input");
            // Built through the registered type from JSON, so the parser for gas_pertick is
            // checked too.
            RequirementGasPerTick rate = (RequirementGasPerTick) RequirementTypeRegistry
                    .get(new ResourceLocation("modularmachinery:gas_pertick"))
                    .createRequirement(IOType.INPUT, JsonParser.parseString(
                            "{\"gas\":\"mekanism:hydrogen\",\"amount\":100}").getAsJsonObject());
            // With parallelism 2 one tick consumes twice the per-tick rate.
            require(GasTickIO.plan(context, List.of(rate), 2).execute() && hatch.getGasAmount() == 200,
                    "gas_pertick did not consume one parallelized tick atomically");

            // Replacing the block gives a new, empty output hatch at pos.
            level.m_7731_(pos, RegistryBlocks.fluidOutputHatch.get().m_49966_(), 3);
            TileFluidTank output = (TileFluidTank) level.m_7702_(pos);
            MachineContext outputContext = new MachineContext(level, pos, Direction.NORTH, machine,
                    new MachineVariables(), pattern);
            outputContext.overrideComponentPositions(List.of(pos));
            RequirementGas outputRequirement = new RequirementGas(IOType.OUTPUT, "mekanism:hydrogen", 200, 1F);
            require(outputRequirement.canStart(outputContext), "gas output room was not detected");
            // produce reports 200 and the hatch holds 200 from empty.
            require(outputRequirement.produce(outputContext, 1) == 200 && output.getGasAmount() == 200,
                    "gas requirement did not produce output");

            // A same-key shortfall must be rejected before any hatch mutates.
            level.m_7731_(pos, RegistryBlocks.fluidInputHatch.get().m_49966_(), 3);
            // Two input hatches start here: 500 in the first and 300 in the second, 800 in all.
            level.m_7731_(secondPos, RegistryBlocks.fluidInputHatch.get().m_49966_(), 3);
            TileFluidTank firstIn = (TileFluidTank) level.m_7702_(pos);
            TileFluidTank secondIn = (TileFluidTank) level.m_7702_(secondPos);
            MekanismGasBridge.handler(firstIn, true).insertChemical(0, new GasStack(hydrogen, 500), Action.EXECUTE);
            MekanismGasBridge.handler(secondIn, true).insertChemical(0, new GasStack(hydrogen, 300), Action.EXECUTE);
            MachineContext twoInputs = new MachineContext(level, pos, Direction.NORTH, machine,
                    new MachineVariables(), pattern);
            twoInputs.overrideComponentPositions(List.of(pos, secondPos));
            RequirementGas gas600 = new RequirementGas(IOType.INPUT, "mekanism:hydrogen", 600, 1F);
            RequirementGas gas300 = new RequirementGas(IOType.INPUT, "mekanism:hydrogen", 300, 1F);
            // Together 600 and 300 need 900 of hydrogen but only 800 exists, so the plan must be
            // invalid and neither hatch may change.
            require(!GasIOPlan.inputs(twoInputs, List.of(gas600, gas300), 1).valid()
                    && firstIn.getGasAmount() == 500 && secondIn.getGasAmount() == 300,
                    "shared gas planning double-counted or mutated inputs");
            // Parallelism 2 would need 1200 of the 800 available, so the cap across both hatches
            // must be 1 even though 10 is allowed.
            require(gas600.getMaxParallelism(twoInputs, 10, List.of(gas600)) == 1,
                    "gas parallel limit ignored aggregate hatch contents");
            // Taking 600 from both hatches leaves 800-600=200 in total.
            require(GasIOPlan.inputs(twoInputs, List.of(gas600), 1).execute()
                    && firstIn.getGasAmount() + secondIn.getGasAmount() == 200,
                    "gas input did not aggregate across hatches");
            level.m_7731_(itemPos, RegistryBlocks.itemInputBus.get().m_49966_(), 3);
            TileItemBus itemBus = (TileItemBus) level.m_7702_(itemPos);
            ((IItemHandlerModifiable) itemBus.getInventory()).setStackInSlot(0, new ItemStack(Items.f_42594_, 4));
            // The item bus joins the two hatches, which now hold 200 gas in total.
            twoInputs.overrideComponentPositions(List.of(pos, secondPos, itemPos));
            // The item requirement is ordered first; a gas shortfall must still leave
            // the item bus untouched so consumption stays all-or-nothing.
            RequirementGas impossibleGas = new RequirementGas(IOType.INPUT, "mekanism:hydrogen", 300, 1F);
            RequirementItem oneStone = new RequirementItem(IOType.INPUT, "minecraft:cobblestone", 1);
            // 300 gas cannot come from 200, so the call fails and the bus keeps all 4 items.
            require(!MachineTicker.consumeInputs(List.of(oneStone, impossibleGas), twoInputs, 1)
                    && itemBus.getInventory().getStackInSlot(0).m_41613_() == 4,
                    "gas shortfall partially consumed an item input");

            // A fluid and gas output must not both claim/use the same hybrid hatch.
            level.m_7731_(pos, RegistryBlocks.fluidOutputHatch.get().m_49966_(), 3);
            level.m_7731_(secondPos, RegistryBlocks.fluidOutputHatch.get().m_49966_(), 3);
            TileFluidTank firstOut = (TileFluidTank) level.m_7702_(pos);
            TileFluidTank secondOut = (TileFluidTank) level.m_7702_(secondPos);
            MachineContext twoOutputs = new MachineContext(level, pos, Direction.NORTH, machine,
                    new MachineVariables(), pattern);
            RequirementFluid waterOut = new RequirementFluid(IOType.OUTPUT, "minecraft:water", 100, 1F);
            RequirementGas gasOut = new RequirementGas(IOType.OUTPUT, "mekanism:hydrogen", 200, 1F);
            // With a single output hatch, gas and water cannot both be placed.
            twoOutputs.overrideComponentPositions(List.of(pos));
            require(!GasIOPlan.outputs(twoOutputs, List.of(gasOut, waterOut), 1).valid(),
                    "fluid and gas outputs claimed the same hybrid hatch");
            // With two hatches, one for each output, the plan must succeed.
            twoOutputs.overrideComponentPositions(List.of(pos, secondPos));
            require(GasIOPlan.outputs(twoOutputs, List.of(gasOut, waterOut), 1).valid(),
                    "separate hybrid hatches did not satisfy mixed outputs");
            // Emission must place each output where the plan allocated it.
            MachineRecipe mixedRecipe = new MachineRecipe("gas_test", "gas_mixed_output", 1,
                    List.of(gasOut, waterOut), null, false, -1, "");
            MachineTicker.emitOutputs(mixedRecipe, mixedRecipe.requirements(), twoOutputs, 1);
            // Water 100 goes to the first hatch and gas 200 to the second, each with nothing of
            // the other kind.
            require(firstOut.getTank().getFluidAmount() == 100 && !firstOut.hasGas()
                            && secondOut.getGasAmount() == 200 && secondOut.getTank().isEmpty(),
                    "mixed output emission order disagreed with allocation");
            // With both hatches full, an optional gas output must not hold the craft.
            secondOut.clearGas();
            // Both tanks are filled to capacity with water so there is no room left for gas.
            firstOut.getTank().setFluid(new FluidStack(Fluids.f_76193_, firstOut.getTank().getCapacity()));
            secondOut.getTank().setFluid(new FluidStack(Fluids.f_76193_, secondOut.getTank().getCapacity()));
            // The 0.5F value marks this gas output as optional.
            RequirementGas optional = new RequirementGas(IOType.OUTPUT, "mekanism:hydrogen", 100, 0.5F);
            require(GasIOPlan.outputs(twoOutputs, List.of(optional), 1).valid(),
                    "optional gas output incorrectly held a completed craft");

            // Both values are set before encoding, so the snapshot must carry them.
            gasOut.setSelectorTag("gas_line");
            gasOut.setParallelizeUnaffected(true);
            MachineRecipe snapshotRecipe = new MachineRecipe("gas_test", "gas_snapshot", 20,
                    List.of(gasOut), null, false, -1, "");
            MachineRecipe decoded = RecipeSnapshotCodec.decode(
                    RecipeSnapshotCodec.encode(snapshotRecipe, Map.of()));
            // The pattern variable binds only when the decoded first requirement is a
            // RequirementGas; tag, flag and the 200 amount must all survive.
            require(decoded.requirements().get(0) instanceof RequirementGas decodedGas
                            && "gas_line".equals(decodedGas.getSelectorTag())
                            && decodedGas.isParallelizeUnaffected()
                            && decodedGas.getAmount() == 200,
                    "gas recipe snapshot lost requirement metadata");
            MachineRecipe rateSnapshot = new MachineRecipe("gas_test", "gas_rate_snapshot", 20,
                    List.of(rate), null, false, -1, "");
            // The tag is set after building the recipe but before encoding; the recipe's list
            // holds this same rate object, so the encoder sees the tag.
            rate.setSelectorTag("rate_line");
            MachineRecipe decodedRate = RecipeSnapshotCodec.decode(
                    RecipeSnapshotCodec.encode(rateSnapshot, Map.of()));
            require(decodedRate.requirements().get(0) instanceof RequirementGasPerTick
                            && "rate_line".equals(decodedRate.requirements().get(0).getSelectorTag()),
                    "gas_pertick snapshot lost selector metadata");
            Modularmachinery.LOG.info("[MMCE][regression] Mekanism gas recipes and hybrid hatches PASS");
        } finally {
            // Always restores the captured block states and data, even when a check throws.
            BlockDataSnapshot.restore(level, pos, old, oldData);
            // Each position gets back its own captured state and data, in the same order they were
            // taken.
            BlockDataSnapshot.restore(level, secondPos, oldSecond, oldSecondData);
            BlockDataSnapshot.restore(level, itemPos, oldItem, oldItemData);
        }
    }

    /**
     * Throwing stops run at the first failed check, and the finally block still restores the
     * world.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
