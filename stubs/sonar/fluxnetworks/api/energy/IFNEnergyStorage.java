// Stand-in for Flux Networks' long energy storage (sonar.fluxnetworks.api.energy.IFNEnergyStorage).
package sonar.fluxnetworks.api.energy;

public interface IFNEnergyStorage {
    long receiveEnergyL(long maxReceive, boolean simulate);

    long extractEnergyL(long maxExtract, boolean simulate);

    long getEnergyStoredL();

    long getMaxEnergyStoredL();

    boolean canExtract();

    boolean canReceive();
}
