/*
 * Adapts a tank that keeps its gas as a CompoundTag (GasTankAccess) to Mekanism's gas API. The
 * static helpers parse that tag into a GasStack on every call. handler() builds a one-tank
 * IGasHandler whose reads re-parse the tag and whose writes store a fresh tag, so the tank's tag
 * is the only state. The internal flag skips the tank's canAcceptGas/canExtractGas gates, letting
 * the machine itself move gas that outside callers cannot.
 */
package garsavel.modularmachinery.integration.mekanism;

import garsavel.modularmachinery.common.tiles.base.GasTankAccess;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;

public final class MekanismGasBridge {
    private MekanismGasBridge() {}

    public static Capability<IGasHandler> capability() {
        return Capabilities.GAS_HANDLER;
    }

    /**
     * A null tank has no gas, and a tag for which m_128456_ returns true is treated as empty
     * without being parsed.
     */
    public static boolean has(GasTankAccess tank) {
        if (tank == null) {
            return false;
        }
        CompoundTag tag = tank.getGasTag();
        if (tag.m_128456_()) {
            return false;
        }
        return !GasStack.readFromNBT(tag).isEmpty();
    }

    /**
     * A null tank or empty stack yields 0, because read returns GasStack.EMPTY for a null tank.
     */
    public static long amount(GasTankAccess tank) {
        GasStack gas = read(tank);
        return gas.isEmpty() ? 0L : gas.getAmount();
    }

    /**
     * Returns an empty string rather than a component name when nothing is stored.
     */
    public static String description(GasTankAccess tank) {
        GasStack gas = read(tank);
        return gas.isEmpty() ? "" : gas.getTextComponent().getString();
    }

    /**
     * Parses a new stack from the tag on each call, so the result reflects the tag at call time
     * and later handler writes do not change it.
     */
    public static GasStack read(GasTankAccess tank) {
        return tank == null ? GasStack.EMPTY : GasStack.readFromNBT(tank.getGasTag());
    }

    public static IGasHandler handler(GasTankAccess tank) {
        return handler(tank, false);
    }

    /**
     * Each call returns a new handler that holds only the tank and the flag. The tank must not be
     * null, since most methods call tank methods directly.
     */
    public static IGasHandler handler(GasTankAccess tank, boolean internal) {
        return new IGasHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public GasStack getChemicalInTank(int index) {
                return index == 0 ? read(tank).copy() : GasStack.EMPTY;
            }

            @Override
            public void setChemicalInTank(int index, GasStack stack) {
                if (index != 0) {
                    return;
                }
                // A null or empty stack clears the tank instead of writing a tag for an empty
                // stack.
                if (stack == null || stack.isEmpty()) {
                    tank.clearGas();
                } else {
                    tank.setGasTag(stack.copy().write(new CompoundTag()));
                }
            }

            public long getTankCapacity(int index) {
                return index == 0 ? tank.getGasCapacity() : 0L;
            }

            @Override
            public boolean isValid(int index, GasStack stack) {
                return index == 0
                        && stack != null
                        && !stack.isEmpty()
                        && (read(tank).isEmpty() || read(tank).isTypeEqual(stack));
            }

            @Override
            public GasStack insertChemical(int index, GasStack stack, Action action) {
                // A rejected insert hands the whole stack back as the remainder, and a null stack
                // yields EMPTY.
                if (index != 0 || stack == null || stack.isEmpty() || (!internal && !tank.canAcceptGas())) {
                    return stack == null ? GasStack.EMPTY : stack.copy();
                }
                // A TileFluidTank refuses gas while its fluid tank holds liquid, so a hatch never
                // stores liquid and gas together.
                if (tank instanceof TileFluidTank) {
                    TileFluidTank hatch = (TileFluidTank) tank;
                    if (!hatch.getTank().isEmpty()) {
                        return stack.copy();
                    }
                }
                GasStack current = read(tank);
                if (!current.isEmpty() && !current.isTypeEqual(stack)) {
                    return stack.copy();
                }
                // Example: capacity 1000, stored 800, offered 500 gives room 200, accepted 200 and
                // remainder 300. A stored amount above capacity clamps room to 0.
                long room = Math.max(0L, tank.getGasCapacity() - current.getAmount());
                long accepted = Math.min(room, stack.getAmount());
                // A simulated insert returns the same remainder without writing the tag.
                if (action.execute() && accepted > 0L) {
                    // The type comes from the incoming stack, which at this point is the stored
                    // type or goes into an empty tank.
                    GasStack result = new GasStack(stack, current.getAmount() + accepted);
                    tank.setGasTag(result.write(new CompoundTag()));
                }
                return new GasStack(stack, stack.getAmount() - accepted);
            }

            @Override
            public GasStack extractChemical(int index, long amount, Action action) {
                if (index != 0 || amount <= 0L || (!internal && !tank.canExtractGas())) {
                    return GasStack.EMPTY;
                }
                GasStack current = read(tank);
                if (current.isEmpty()) {
                    return GasStack.EMPTY;
                }
                // Example: stored 300, request 500 gives extracted 300 and left 0, so the tank is
                // cleared.
                long extracted = Math.min(amount, current.getAmount());
                GasStack result = new GasStack(current, extracted);
                if (action.execute()) {
                    long left = current.getAmount() - extracted;
                    if (left <= 0L) {
                        tank.clearGas();
                    } else {
                        tank.setGasTag(new GasStack(current, left).write(new CompoundTag()));
                    }
                }
                return result;
            }
        };
    }
}
