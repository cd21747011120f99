package sonar.fluxnetworks.api.energy;

/**
 * Energy storage capability for amounts of any size. Receive and extract return the amount moved.
 */
public interface IBigNumberEnergyStorage {

    BigNumber receiveEnergy(BigNumber maximum, boolean simulate);

    /**
     * With simulate true, this reports what would move and moves nothing.
     */
    BigNumber extractEnergy(BigNumber maximum, boolean simulate);

    BigNumber getEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
