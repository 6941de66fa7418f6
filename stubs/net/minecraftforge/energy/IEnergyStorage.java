// Stand-in for Forge (net.minecraftforge.energy.IEnergyStorage): a store of Forge Energy (FE).
package net.minecraftforge.energy;

public interface IEnergyStorage {
    /** Returns the energy (to be) accepted. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Returns the energy (to be) given out. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
