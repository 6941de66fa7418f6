/*
 * Runs a regression check that gas, mana and FE requirements are paid all-or-nothing, whatever
 * their order in a requirement list. It places five temporary blocks in a row from origin along
 * +x: two gas buses, two mana providers and an energy input hatch. It then hands those positions
 * to a throwaway machine context as its components. For each order of gas and mana, it checks
 * input payment, shortage rollback and output allocation. It then checks combined per-tick FE, gas
 * and mana rates. Any failed check throws AssertionError through require, and the finally block
 * puts back whatever blocks were replaced.
 */
package garsavel.modularmachinery.integration.appmek;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;
import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileEnergyInputHatch;
import garsavel.modularmachinery.integration.botania.RequirementMana;
import garsavel.modularmachinery.integration.botania.TileManaProvider;
import garsavel.modularmachinery.integration.mekanism.RequirementGas;
import garsavel.modularmachinery.integration.mekanism.RequirementGasPerTick;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.EnergyStorage;

public final class MixedResourceRegressionChecks {

    private MixedResourceRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos origin) {
        Block[] temporaryBlocks = new Block[]{
                RegistryMEBlocks.all().get("blockmegasinputbus").get(),
                RegistryMEBlocks.all().get("blockmegasoutputbus").get(),
                RegistryModularMagicBlocks.blockManaProviderInput.get(),
                RegistryModularMagicBlocks.blockManaProviderOutput.get(),
                RegistryBlocks.energyInputHatch.get()
        };
        // Snapshots are taken before each placement, and restore skips null entries. If placement
        // fails partway, only positions that were actually snapshotted get restored.
        BlockState[] previous = new BlockState[temporaryBlocks.length];
        CompoundTag[] previousData = new CompoundTag[temporaryBlocks.length];
        try {
            for (int i = 0; i < temporaryBlocks.length; i++) {
                previous[i] = level.m_8055_(origin.m_7918_(i, 0, 0));
                previousData[i] = BlockDataSnapshot.take(level, origin.m_7918_(i, 0, 0));
                level.m_7731_(origin.m_7918_(i, 0, 0), temporaryBlocks[i].m_49966_(), 3);
            }

            // These casts depend on the order of temporaryBlocks matching the component positions
            // below. Reordering either one breaks the casts or the checks.
            MEGasBus gasInput = (MEGasBus) level.m_7702_(origin);
            MEGasBus gasOutput = (MEGasBus) level.m_7702_(origin.m_122029_());
            TileManaProvider manaInput = (TileManaProvider) level.m_7702_(origin.m_7918_(2, 0, 0));
            TileManaProvider manaOutput = (TileManaProvider) level.m_7702_(origin.m_7918_(3, 0, 0));
            TileEnergyInputHatch power = (TileEnergyInputHatch) level.m_7702_(origin.m_7918_(4, 0, 0));
            EnergyStorage energy = power.getEnergyStorage();

            DynamicMachine machine = new DynamicMachine("mixed_resource_test", "Mixed", new MachinePattern());
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), machine.getPattern());
            // The pattern is empty, so the five placed positions are supplied directly as the
            // context's components.
            context.overrideComponentPositions(List.of(
                    origin, origin.m_122029_(), origin.m_7918_(2, 0, 0), origin.m_7918_(3, 0, 0), origin.m_7918_(4, 0, 0)));

            RequirementGas gas = new RequirementGas(IOType.INPUT, "mekanism:hydrogen", 100L, 1.0F);
            RequirementMana mana = new RequirementMana(IOType.INPUT, 100);
            // Every check runs twice, gas first and then mana first. A result that depends on list
            // order fails one of the passes.
            for (boolean manaFirst : List.of(false, true)) {
                // Each pass resets to 1000 hydrogen and exactly 1000 mana (drain, then add). With
                // multiplier 2, each 100-unit requirement costs 200, so 1000 - 200 = 800 is
                // expected on both channels.
                gasInput.gasTanks().get(0).setGasTag(gas.asStack(1000L).write(new CompoundTag()));
                manaInput.take(Long.MAX_VALUE, false);
                manaInput.add(1000L, false);
                List<Requirement> inputs = manaFirst ? List.of(mana, gas) : List.of(gas, mana);
                require(MachineTicker.consumeInputs(inputs, context, 2)
                                && gasInput.stored(0).getAmount() == 800L && manaInput.getCurrentMana() == 800,
                        "both extension channels paid regardless of order");

                // With mana drained, payment must fail. Gas must stay at 800 even when the gas
                // requirement is listed first, which proves nothing is charged before every
                // channel is checked.
                manaInput.take(Long.MAX_VALUE, false);
                require(!MachineTicker.consumeInputs(inputs, context, 2) && gasInput.stored(0).getAmount() == 800L,
                        "second-channel shortage prevents first-channel consumption");

                RequirementGas gasOutputReq = new RequirementGas(IOType.OUTPUT, "mekanism:oxygen", 100L, 1.0F);
                RequirementMana manaOutputReq = new RequirementMana(IOType.OUTPUT, 100);
                // Filling the mana output leaves no room for 100 more. Allocation must then report
                // a failure, and the gas output tank must still be empty, whichever check runs
                // first.
                manaOutput.add(Long.MAX_VALUE, false);
                List<Requirement> outputs = manaFirst ? List.of(manaOutputReq, gasOutputReq) : List.of(gasOutputReq, manaOutputReq);
                require(MachineTicker.outputAllocationFailure(context, outputs, 1) != null && gasOutput.stored(0).isEmpty(),
                        "full mana output cannot hide behind gas output check");
                // Draining the mana output lets the next pass start from an empty provider.
                manaOutput.take(Long.MAX_VALUE, false);
            }

            // With multiplier 2, the per-tick cost is 20 FE, 200 gas and 200 mana. Mana input is
            // still 0 after the loop's last drain, so the first call must fail without touching FE
            // or gas.
            RequirementEnergy feReq = new RequirementEnergy(IOType.INPUT, 10);
            RequirementGasPerTick gasRate = new RequirementGasPerTick(IOType.INPUT, "mekanism:hydrogen", 100L);
            RequirementMana.Rate manaRate = new RequirementMana.Rate(IOType.INPUT, 100);
            List<Requirement> perTick = List.of(feReq, gasRate, manaRate);
            MachineRecipe recipe = new MachineRecipe("mixed_resource_test", "rate", 2, perTick, null, false, -1, "");
            // feBefore is read after filling, so the check holds whatever amount the hatch
            // actually accepted.
            energy.receiveEnergy(1000, false);
            int feBefore = energy.getEnergyStored();
            long gasBefore = gasInput.stored(0).getAmount();
            require(MachineTicker.processPerTick(recipe, perTick, context, 2, false) != null
                    && energy.getEnergyStored() == feBefore
                    && gasInput.stored(0).getAmount() == gasBefore,
                    "mana rate shortage preserves gas and FE");
            // After adding 1000 mana, the call must succeed (null). Each resource must drop
            // exactly once: FE by 20, gas from 800 to 600, and mana from 1000 to 800.
            manaInput.add(1000L, false);
            require(MachineTicker.processPerTick(recipe, perTick, context, 2, false) == null
                            && energy.getEnergyStored() == feBefore - 20
                            && gasInput.stored(0).getAmount() == gasBefore - 200L
                            && manaInput.getCurrentMana() == 800,
                    "mixed per-tick FE/gas/mana pays exactly once");
            Modularmachinery.LOG.info("[MMCE][mixed-resource-regression] PASS: gas+mana payment/output checks in both orders; mixed per-tick FE/gas/mana preflight and exact costs");
        } finally {
            // Restoring runs even when an assertion throws, so the test row never leaves bus or
            // hatch blocks behind.
            for (int i = 0; i < temporaryBlocks.length; i++) {
                if (previous[i] != null) {
                    BlockDataSnapshot.restore(level, origin.m_7918_(i, 0, 0), previous[i], previousData[i]);
                }
            }
        }
    }

    /**
     * Throws AssertionError directly instead of using the assert keyword, so checks run even when
     * JVM assertions are disabled.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
