// Stand-in for NeoForge's IEnergyStorage: the int (FE) energy API.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {

    int receiveEnergy(int maxReceive, boolean simulate);

    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
