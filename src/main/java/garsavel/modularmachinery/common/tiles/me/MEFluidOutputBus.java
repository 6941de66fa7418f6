/*
 * Pushes the fluid held in each of a bus's tanks into an ME network and drains from the tank only
 * what the network accepted. doBusWork receives the slots to process and, from the insert result,
 * marks each one clean or failed using the parent bus's slot-state helpers. getFluidInSlot hands
 * out a copy of a tank's contents for display.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;

import garsavel.modularmachinery.common.machine.IOType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/**
 * Output bus for fluid recipes: pushes the fluids held in its tanks into the
 * ME network and drains whatever the network accepted.
 */
public class MEFluidOutputBus extends MEFluidBus {

    @Override
    public IOType getIOType() {
        return IOType.OUTPUT;
    }

    public MEFluidOutputBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public ItemStack getVisualItemStack() {
        // The visual stack is built from whatever block this tile's state currently holds.
        return new ItemStack(m_58900_().m_60734_());
    }

    /**
     * Returns a copy of the fluid stack in the given slot for display.
     */
    public net.minecraftforge.fluids.FluidStack getFluidInSlot(int slotIndex) {
        net.minecraftforge.fluids.capability.templates.FluidTank tank = tankAt(slotIndex);
        // A slot with no tank reads as EMPTY rather than null, so display code needs no null
        // check.
        if (tank == null) return net.minecraftforge.fluids.FluidStack.EMPTY;
        return tank.getFluid().copy();
    }

    // =================================================================
    // Work logic
    // =================================================================

    @Override
    protected void doBusWork(int[] workingSlots) {
        // With no network every working slot is marked failed and nothing is drained, so the fluid
        // stays in the tanks.
        var network = getNetworkStorage();
        if (network == null) {
            for (int si : workingSlots) markSlotFailed(si);
            return;
        }

        IActionSource src = getActionSource();

        for (int si : workingSlots) {
            FluidTank tank = tankAt(si);
            if (tank == null) continue;

            FluidStack fs = tank.getFluid();
            // An empty tank has nothing left to push, so it counts as done.
            if (fs.isEmpty()) {
                markSlotClean(si);
                continue;
            }

            // Insert into the network, then drain only what was accepted
            var key = AEFluidKey.of(fs);
            long toInsert = fs.getAmount();
            // MODULATE commits the insert, which is why the tank is drained by exactly the
            // accepted amount below.
            long accepted = network.insert(key, toInsert, Actionable.MODULATE, src);
            // If nothing was accepted, the tank is left untouched.
            if (accepted <= 0) {
                markSlotFailed(si);
                continue;
            }

            int actual = (int) accepted;
            // The remainder is computed from fs before the drain, so it reflects the amount that
            // was offered. For example, with 1250 mB offered and 1000 accepted, 1000 is drained
            // and the remainder is 250.
            int remainder = (int)(fs.getAmount() - accepted);
            tank.drain(actual, IFluidHandler.FluidAction.EXECUTE);
            // The earlier failure is cleared once some fluid has moved. A partial insert then
            // marks the slot failed again, as in the 250 mB case.
            clearSlotFailure(si);

            if (remainder <= 0) {
                markSlotClean(si);
            } else {
                markSlotFailed(si);
            }
        }
    }
}
