/*
 * Holds one unbounded BigNumber and offers quote and extract at three sizes: long, BigNumber and
 * BigInteger. Each extract first quotes min(maximum, stored) and subtracts only when that quote is
 * positive. Changes made through these methods raise mVersion, while readNBT overwrites it from
 * the tag. The thresholds are computed from a full BigInteger conversion on each call.
 */
package sonar.fluxnetworks.common.device.energy;

import java.math.BigInteger;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * One BigNumber container without an upper bound. The amount is infinite from 10^300 on and uncountable
 * from 10^600 on; an uncountable storage swallows further insertions.
 */
public class UltimateEnergyStorage {

    /**
     * 10^600.
     */
    private static final BigInteger UNCOUNTABLE_THRESHOLD = BigNumber.THRESHOLD_1E300_BI.pow(2);

    private final BigNumber mContainer = new BigNumber(0L);
    private long mVersion;
    /**
     * Number of insertions dropped because the storage was already uncountable.
     */
    private long mSwallowedCount;

    public UltimateEnergyStorage() {
    }

    public UltimateEnergyStorage(BigInteger energy) {
        if (energy != null) {
            mContainer.setBigInteger(energy);
        }
    }

    public BigNumber getContainer() {
        return mContainer;
    }

    public void addEnergy(BigNumber energy) {
        // Once uncountable, the energy is dropped and only counted, so 10^600 plus 5 stays 10^600;
        // the version is raised in both cases.
        if (isUncountable()) {
            mSwallowedCount++;
        } else {
            mContainer.addEnergy(energy);
        }
        mVersion++;
    }

    public long quoteChunk(long maximum) {
        // Stored amount saturated to a long: with 10^305 stored and a maximum of 1000, the result
        // is 1000; a maximum of zero or less gives 0.
        return maximum <= 0L ? 0L : Math.min(maximum, mContainer.getEnergyStoredLong());
    }

    public long extractChunk(long maximum) {
        long extracted = quoteChunk(maximum);
        if (extracted > 0L) {
            mContainer.subtract(BigNumber.valueOf(extracted));
            mVersion++;
        }
        return extracted;
    }

    public BigNumber quoteContainer(BigNumber maximum) {
        // A null, zero or negative maximum gives a new zero number, never one shared with the
        // container.
        return maximum == null || maximum.signum() <= 0 ? new BigNumber(0L) : mContainer.quote(maximum);
    }

    public BigNumber extractContainer(BigNumber maximum) {
        BigNumber extracted = quoteContainer(maximum);
        if (!extracted.isEmpty()) {
            mContainer.subtract(extracted);
            mVersion++;
        }
        return extracted;
    }

    public BigInteger quoteBigInteger(BigInteger maximum) {
        return maximum == null || maximum.signum() <= 0 ? BigInteger.ZERO : maximum.min(getEnergy());
    }

    public BigInteger extractBigInteger(BigInteger maximum) {
        BigInteger extracted = quoteBigInteger(maximum);
        if (extracted.signum() > 0) {
            // setEnergy raises the version here, so this path takes no increment of its own.
            setEnergy(getEnergy().subtract(extracted));
        }
        return extracted;
    }

    public BigInteger getEnergy() {
        return mContainer.toBigInteger();
    }

    /** The amount, or empty once it is uncountable. */
    public Optional<BigInteger> getExactEnergy() {
        return isUncountable() ? Optional.empty() : Optional.of(getEnergy());
    }

    public BigInteger getDisplayEnergy() {
        // Capped at 10^300, so every infinite amount displays the same value.
        return getEnergy().min(BigNumber.THRESHOLD_1E300_BI);
    }

    /** How many times the amount holds 10^300, saturated at {@link Long#MAX_VALUE}. */
    public long getOverflowCount() {
        BigInteger count = getFinalOverflowCount();
        return count.bitLength() < Long.SIZE ? count.longValue() : Long.MAX_VALUE;
    }

    public BigInteger getFinalOverflowCount() {
        // Integer division: 2.5·10^300 gives 2.
        return getEnergy().divide(BigNumber.THRESHOLD_1E300_BI);
    }

    public boolean isInfinite() {
        return getEnergy().compareTo(BigNumber.THRESHOLD_1E300_BI) >= 0;
    }

    public boolean isUncountable() {
        return getEnergy().compareTo(UNCOUNTABLE_THRESHOLD) >= 0;
    }

    public int getStateLevel() {
        return mContainer.getEnergyLevel();
    }

    public void setStateLevel(int stateLevel) {
        mContainer.setEnergyLevel(stateLevel);
        mVersion++;
    }

    public void setEnergy(BigInteger energy) {
        mContainer.setBigInteger(energy);
        mVersion++;
    }

    public ContainerState getContainerState() {
        return ContainerState.of(mContainer);
    }

    public void replaceState(ContainerState state) {
        // Decodes into the existing container, so references from getContainer see the new state.
        state.applyTo(mContainer);
        mVersion++;
    }

    public long getVersion() {
        return mVersion;
    }

    public long getSwallowedCount() {
        return mSwallowedCount;
    }

    /**
     * Reads the storage's own NBT: a state saved by an older version, then the version and swallowed count.
     */
    public void readNBT(CompoundTag tag) {
        // container_state wins when both keys are present. Either one is read as a big-endian
        // unsigned magnitude.
        String stateKey = tag.contains("container_state") ? "container_state" : "energy_symbol";
        if (tag.contains(stateKey)) {
            replaceState(ContainerState.fromPersistentBytes(tag.getByteArray(stateKey)));
        }
        // Comes after replaceState, so a saved version replaces the increment that replaceState
        // made.
        if (tag.contains("version")) {
            mVersion = tag.getLong("version");
        }
        if (tag.contains("swallowedCount")) {
            mSwallowedCount = tag.getLong("swallowedCount");
        }
    }
}
