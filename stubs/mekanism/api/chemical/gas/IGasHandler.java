// Stand-in for Mekanism's API (mekanism.api.chemical.gas.IGasHandler): tanks of gas that can be filled and drained.
package mekanism.api.chemical.gas;

import mekanism.api.Action;

public interface IGasHandler {
    int getTanks();

    GasStack getChemicalInTank(int tank);

    void setChemicalInTank(int tank, GasStack stack);

    long getTankCapacity(int tank);

    boolean isValid(int tank, GasStack stack);

    /** Returns the remainder that did not fit. */
    GasStack insertChemical(int tank, GasStack stack, Action action);

    GasStack extractChemical(int tank, long amount, Action action);
}
