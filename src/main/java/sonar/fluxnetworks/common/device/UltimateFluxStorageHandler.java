/*
 * Wraps an UltimateEnergyStorage so that changes made through its methods raise a state revision,
 * drop the cached packet encoding and run an optional listener. Adds and extracts that move a
 * positive amount, packet, tag and snapshot reads, and the setters all end in markStateChanged,
 * while quotes and getters leave the revision alone. The revision lets writePacketState reuse one
 * encoding across packets and lets callers notice a change. Tags store the container as an encoded
 * byte array, and reading accepts that encoding, an older persistent byte format, or the storage's
 * own NBT.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.UltimateEnergyStorage;
import sonar.fluxnetworks.common.device.energy.container.BigNumberStateCodec;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * Wraps an ultimate energy storage and tracks revisions of its state.
 */
public class UltimateFluxStorageHandler {
    public static final String PERSISTENT_STATE_KEY = "container_state_deflated";

    private final UltimateEnergyStorage mEnergyStorage;
    /**
     * Rises by one on each markStateChanged; the connector compares it for GUI resends and writes
     * it as a fingerprint.
     */
    private long stateRevision;
    /**
     * Counts getContainerState calls plus fresh packet encodings; a reuse of the cached encoding
     * does not count.
     */
    private long containerStateBuildCount;
    /**
     * Together with cachedPacketState, marks the revision the cached bytes were built for;
     * Long.MIN_VALUE and null mean no valid cache.
     */
    private long cachedPacketRevision = Long.MIN_VALUE;
    private byte[] cachedPacketState;
    private Runnable stateChangeListener;

    public UltimateFluxStorageHandler() {
        mEnergyStorage = new UltimateEnergyStorage();
    }

    /**
     * Marks a change only for positive energy, so an empty start keeps revision 0.
     */
    public UltimateFluxStorageHandler(BigInteger energy) {
        mEnergyStorage = new UltimateEnergyStorage(energy);
        if (energy != null && energy.signum() > 0) {
            markStateChanged();
        }
    }

    /**
     * Non-positive amounts are ignored; the amount goes straight into the live container.
     */
    public void addEnergyLong(long maximum) {
        if (maximum <= 0L) {
            return;
        }
        mEnergyStorage.getContainer().addEnergy(maximum);
        markStateChanged();
    }

    public void addEnergyContainer(BigNumber maximum) {
        if (maximum == null || maximum.signum() <= 0) {
            return;
        }
        mEnergyStorage.addEnergy(maximum);
        markStateChanged();
    }

    public long quoteChunk(long maximum) {
        // Quotes do not mark a change, because they leave the storage as it is.
        return mEnergyStorage.quoteChunk(maximum);
    }

    public BigNumber quoteContainer(BigNumber maximum) {
        return mEnergyStorage.quoteContainer(maximum);
    }

    public BigNumber extractContainer(BigNumber maximum) {
        // Marks a change only when something was extracted; a null result is passed through.
        BigNumber extracted = mEnergyStorage.extractContainer(maximum);
        if (extracted != null && !extracted.isEmpty()) {
            markStateChanged();
        }
        return extracted;
    }

    public BigInteger quoteBigInteger(BigInteger maximum) {
        return mEnergyStorage.quoteBigInteger(maximum);
    }

    public long extractChunk(long maximum) {
        long extracted = mEnergyStorage.extractChunk(maximum);
        if (extracted > 0L) {
            markStateChanged();
        }
        return extracted;
    }

    public BigInteger extractBigInteger(BigInteger maximum) {
        BigInteger extracted = mEnergyStorage.extractBigInteger(maximum);
        if (extracted != null && extracted.signum() > 0) {
            markStateChanged();
        }
        return extracted;
    }

    public Optional<BigInteger> getExactStoredEnergy() {
        return mEnergyStorage.getExactEnergy();
    }

    public UltimateEnergyStorage getEnergyStorage() {
        return mEnergyStorage;
    }

    public BigInteger getStoredEnergyBigInteger() {
        return mEnergyStorage.getEnergy();
    }

    public BigInteger getMaxEnergyBigInteger() {
        return BigNumber.THRESHOLD_1E300_BI;
    }

    public BigInteger getDisplayEnergyBigInteger() {
        return mEnergyStorage.getDisplayEnergy();
    }

    public int getStateLevel() {
        return mEnergyStorage.getStateLevel();
    }

    public long getOverflowCount() {
        return mEnergyStorage.getOverflowCount();
    }

    public BigInteger getFinalOverflowCount() {
        return mEnergyStorage.getFinalOverflowCount();
    }

    /**
     * Returns the live container; changing it directly leaves the revision and packet cache as
     * they were until markStateChanged is called.
     */
    public BigNumber getContainer() {
        return mEnergyStorage.getContainer();
    }

    public ContainerState getContainerState() {
        containerStateBuildCount++;
        return mEnergyStorage.getContainerState();
    }

    /**
     * Writes the encoded container, reusing the cached encoding while the state revision is unchanged.
     */
    public void writePacketState(@Nonnull FriendlyByteBuf buffer) {
        // Example: two writes with no change between them encode once and send the same bytes
        // twice; any markStateChanged clears the cache, so the next write encodes again.
        if (cachedPacketState == null || cachedPacketRevision != stateRevision) {
            cachedPacketState = BigNumberStateCodec.encode(mEnergyStorage.getContainer());
            cachedPacketRevision = stateRevision;
            containerStateBuildCount++;
        }
        ContainerState.encodeEncodedBigNumber(buffer, cachedPacketState);
    }

    public void readPacketState(@Nonnull FriendlyByteBuf buffer) {
        // Decodes into the live container, then marks a change, which also clears the packet
        // cache.
        ContainerState.decodeBigNumber(buffer, mEnergyStorage.getContainer());
        markStateChanged();
    }

    public long getStateRevision() {
        return stateRevision;
    }

    public long getContainerStateBuildCount() {
        return containerStateBuildCount;
    }

    /**
     * Bumps the state revision, drops the cached packet encoding and notifies the listener.
     */
    public void markStateChanged() {
        // Both cache fields are cleared, so writePacketState must encode again. The listener runs
        // after every change, reads included.
        stateRevision++;
        cachedPacketRevision = Long.MIN_VALUE;
        cachedPacketState = null;
        if (stateChangeListener != null) {
            stateChangeListener.run();
        }
    }

    /** Sets the callback run after every state change. */
    public void setStateChangeListener(Runnable listener) {
        this.stateChangeListener = listener;
    }

    /** Encoded snapshot of the container. */
    public byte[] snapshotEncodedState() {
        // Encodes fresh on each call and neither uses nor fills the packet cache.
        return BigNumberStateCodec.encode(mEnergyStorage.getContainer());
    }

    public void restoreEncodedState(byte[] encoded) {
        BigNumberStateCodec.decodeInto(encoded, mEnergyStorage.getContainer());
        markStateChanged();
    }

    public void setContainerState(ContainerState state) {
        if (state == null) {
            return;
        }
        mEnergyStorage.replaceState(state);
        markStateChanged();
    }

    public void setEnergy(BigInteger energy) {
        mEnergyStorage.setEnergy(energy);
        markStateChanged();
    }

    public void setStateLevel(int stateLevel) {
        mEnergyStorage.setStateLevel(stateLevel);
        markStateChanged();
    }

    public void writeCustomTag(@Nonnull CompoundTag tag) {
        // The older key is removed so that the tag holds only the encoded form, with version and
        // swallowedCount beside it.
        tag.remove("container_state");
        tag.putByteArray(PERSISTENT_STATE_KEY,
                BigNumberStateCodec.encode(mEnergyStorage.getContainer()));
        tag.putLong("version", mEnergyStorage.getVersion());
        tag.putLong("swallowedCount", mEnergyStorage.getSwallowedCount());
    }

    /**
     * Reads the encoded container when present, otherwise falls back to the storage's own NBT format.
     */
    public void readCustomTag(@Nonnull CompoundTag tag) {
        if (tag.contains(PERSISTENT_STATE_KEY)) {
            byte[] persistentState = tag.getByteArray(PERSISTENT_STATE_KEY);
            // isEncoded chooses between the codec and the older persistent byte format.
            if (BigNumberStateCodec.isEncoded(persistentState)) {
                BigNumberStateCodec.decodeInto(persistentState, mEnergyStorage.getContainer());
            } else {
                mEnergyStorage.replaceState(ContainerState.fromPersistentBytes(persistentState));
            }
            // readNBT gets a new tag holding only version and swallowedCount, so it sees none of
            // the other keys in the device tag.
            CompoundTag metadata = new CompoundTag();
            if (tag.contains("version")) {
                metadata.putLong("version", tag.getLong("version"));
            }
            if (tag.contains("swallowedCount")) {
                metadata.putLong("swallowedCount", tag.getLong("swallowedCount"));
            }
            mEnergyStorage.readNBT(metadata);
        } else {
            mEnergyStorage.readNBT(tag);
        }
        // Marks a change in both branches, even when the tag held the same state.
        markStateChanged();
    }

    public static boolean hasPersistentState(@Nonnull CompoundTag tag) {
        // True for the encoded key or either older key; the connector uses this to choose between
        // a full load and the long energy fallback.
        return tag.contains(PERSISTENT_STATE_KEY)
                || tag.contains("container_state")
                || tag.contains("energy_symbol");
    }

    public boolean isInfinite() {
        return mEnergyStorage.isInfinite();
    }

    public boolean isUncountable() {
        return mEnergyStorage.isUncountable();
    }
}
