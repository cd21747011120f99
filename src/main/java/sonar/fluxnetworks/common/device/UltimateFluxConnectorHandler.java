/*
 * Runs a flux connector whose buffer is an ultimate storage container, and moves energy either as
 * long amounts or as BigNumber containers under a per-cycle transfer cap. onCycleStart zeroes the
 * received and removed counters and, for a point, sums what long-only receivers would take into
 * desired. Transfers made during the cycle add to those counters. onCycleEnd pushes stored energy
 * out of a point, serving BigNumber receivers first and long receivers from what is left of the
 * cap, then records the net change. Tag and packet writers choose by type how much of the
 * container to serialize, and GUI syncs send the full container only when it is requested or after
 * 200 syncs once the state revision has moved.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.FluxConfig;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Flux connector handler backed by an ultimate BigNumber container.
 */
public class UltimateFluxConnectorHandler extends FluxConnectorHandler implements InternalBigNumberTransfer {
    /**
     * Boolean key that marks a type 11 tag as a summary, so readCustomTag treats its energy as a
     * display-only value instead of loading it into the container.
     */
    private static final String SUMMARY_MARKER = "ultimate_state_summary";

    /**
     * Owns the exact container, and every add and extract in this class goes through it, so its
     * state revision moves with each change made here.
     */
    private final UltimateFluxStorageHandler ultimateHandler = new UltimateFluxStorageHandler();
    private final int energyState;
    private FluxDeviceType deviceType;
    /**
     * For a point, the sum of what long-only receivers accepted in the simulated sends of
     * onCycleStart; getRequest reports it, capped by the limit.
     */
    private long desired;
    /** Amount received during the current cycle. */
    private long received;
    /** Amount removed during the current cycle. */
    private long removed;
    /**
     * Collects the BigNumber amounts actually sent to consumers until drainExternalOutputContainer
     * hands the object off.
     */
    private BigNumber externalOutputContainer = new BigNumber(0L);
    /**
     * Starts true, so the first type -1 packet write after construction carries the full
     * container.
     */
    private boolean fullGuiSnapshotPending = true;
    /**
     * Type -1 writes made without the container since the last full one; at 200 or more, a changed
     * revision triggers a full resend.
     */
    private int guiSyncsSinceFullSnapshot;
    /**
     * Revision sent with the last full snapshot; Long.MIN_VALUE at the start so that any real
     * revision counts as different.
     */
    private long lastFullGuiRevision = Long.MIN_VALUE;
    /**
     * Set when a type 11 summary is read, so getBuffer shows clientDisplayBuffer instead of the
     * container; only reading a full persistent state clears it.
     */
    private boolean useClientDisplayBuffer;
    private long clientDisplayBuffer;

    /**
     * deviceType stays null until setDeviceType is called, so until then the point-only paths are
     * skipped and neither receive nor extract is refused by type.
     */
    public UltimateFluxConnectorHandler(int state) {
        this.energyState = state;
        ultimateHandler.setStateLevel(state);
        setLimit(FluxConfig.defaultLimit);
    }

    public void setDeviceType(FluxDeviceType type) {
        this.deviceType = type;
    }

    public int getEnergyState() {
        return energyState;
    }

    public UltimateFluxStorageHandler getUltimateHandler() {
        return ultimateHandler;
    }

    public BigInteger getStoredEnergyBigInteger() {
        return ultimateHandler.getStoredEnergyBigInteger();
    }

    public int getStateLevel() {
        return ultimateHandler.getStateLevel();
    }

    public long getOverflowCount() {
        return ultimateHandler.getOverflowCount();
    }

    public boolean isInfinite() {
        return ultimateHandler.isInfinite();
    }

    public boolean isUncountable() {
        return ultimateHandler.isUncountable();
    }

    /**
     * Makes the next type -1 packet write include the full container, whatever the revision or
     * sync count.
     */
    public void requestFullGuiSnapshot() {
        fullGuiSnapshotPending = true;
        guiSyncsSinceFullSnapshot = 0;
    }

    /** Long view of the container, or the summary value received by a client. */
    @Override
    public long getBuffer() {
        return useClientDisplayBuffer ? clientDisplayBuffer : ultimateHandler.getContainer().getEnergyStoredLong();
    }

    @Override
    public long getRequest() {
        // Example: desired 5000 with limit 2000 gives 2000; with the limit disabled it gives 5000.
        // Non-points report their stored long amount instead.
        if (deviceType == FluxDeviceType.POINT) {
            return getDisableLimit() ? desired : Math.min(desired, getLimit());
        }
        return getBuffer();
    }

    @Override
    public BigNumber getBufferContainer() {
        // Returns a deep copy, so the caller can change the result without touching the stored
        // container.
        return ultimateHandler.getContainer().deepCopy();
    }

    @Override
    protected boolean supportsBigNumberTransfers() {
        return true;
    }

    @Override
    public void addToBufferContainer(BigNumber energy) {
        if (energy == null || energy.isEmpty()) {
            return;
        }
        ultimateHandler.addEnergyContainer(energy.deepCopy());
        // Only the long view of the amount is counted toward received, and that count feeds the
        // per-cycle cap.
        received = saturatingAdd(received, energy.getEnergyStoredLong());
    }

    /**
     * Extracts at most the requested amount.
     */
    @Override
    public BigNumber removeFromBufferContainer(BigNumber maximum) {
        // A null or empty maximum yields a new zero container rather than null, so callers can
        // always test isEmpty.
        if (maximum == null || maximum.isEmpty()) {
            return new BigNumber(0L);
        }
        BigNumber extracted = ultimateHandler.extractContainer(maximum.deepCopy());
        if (!extracted.isEmpty()) {
            // removed grows by the long view of what was actually extracted, not by the requested
            // maximum.
            removed = saturatingAdd(removed, extracted.getEnergyStoredLong());
        }
        return extracted;
    }

    /**
     * Finds how much more a point should take in for its BigNumber consumers. It offers buffered
     * plus available, quoted against the cap left after this cycle's received amount, to those
     * consumers in simulated sends, then subtracts what is already buffered. Example: buffered
     * 100, available 50, consumers accept 120 in total, so the request is 20. Non-points, a null
     * available or a non-positive available yield zero.
     */
    @Override
    public BigNumber getBufferContainerRequest(BigNumber available) {
        if (deviceType != FluxDeviceType.POINT || available == null || available.signum() <= 0) {
            return new BigNumber(0L);
        }
        BigNumber buffered = ultimateHandler.getContainer().deepCopy();
        BigNumber remaining = buffered.deepCopy();
        remaining.addEnergy(available);
        if (!getDisableLimit()) {
            long budget = remainingCycleBudget(received, getLimit());
            if (budget <= 0L) {
                return new BigNumber(0L);
            }
            remaining = remaining.quote(BigNumber.valueOf(budget));
        }
        BigNumber requested = new BigNumber(0L);
        for (SideTransfer transfer : mTransfers) {
            if (transfer == null || !transfer.hasBigNumberReceiver() || remaining.isEmpty()) {
                continue;
            }
            // This send is only simulated; remaining shrinks by each acceptance, so a later side
            // is offered only what earlier sides left.
            BigNumber accepted = transfer.send(remaining, true);
            if (!accepted.isEmpty()) {
                requested.addEnergy(accepted);
                remaining.subtract(accepted);
            }
        }
        requested.subtract(buffered);
        return requested;
    }

    @Override
    public long getBufferContainerRequestLong() {
        if (deviceType != FluxDeviceType.POINT) {
            return 0L;
        }
        // The long entry point offers the connector limit, or Long.MAX_VALUE when the limit is
        // disabled, as the available amount.
        BigNumber maximum = BigNumber.valueOf(getDisableLimit() ? Long.MAX_VALUE : getLimit());
        return getBufferContainerRequest(maximum).getEnergyStoredLong();
    }

    /** Amount accepted by BigNumber consumers since the last drain. */
    @Override
    public BigNumber drainExternalOutputContainer() {
        // Hands over the accumulated object itself and puts a new zero container in its place, so
        // the caller owns the result and later sends start from zero.
        BigNumber output = externalOutputContainer;
        externalOutputContainer = new BigNumber(0L);
        return output;
    }

    @Override
    public void onCycleStart() {
        // Counters are reset before any transfer runs, so received and removed measure only this
        // cycle.
        mChange = 0L;
        received = 0L;
        removed = 0L;
        for (SideTransfer transfer : mTransfers) {
            if (transfer != null) {
                transfer.onCycleStart();
            }
        }
        // desired is rebuilt from simulated long sends, each offered that target's transfer limit;
        // BigNumber receivers are skipped here because getBufferContainerRequest plans for them.
        if (deviceType == FluxDeviceType.POINT) {
            desired = 0L;
            for (SideTransfer transfer : mTransfers) {
                if (transfer != null && !transfer.hasBigNumberReceiver()) {
                    desired = saturatingAdd(desired, transfer.send(getTransferLimitForTarget(transfer.getTarget()), true));
                }
            }
        }
    }

    @Override
    public void onCycleEnd() {
        if (deviceType == FluxDeviceType.POINT) {
            // BigNumber consumers run first, so they can use up part or all of the cap before long
            // receivers are planned.
            sendToBigNumberConsumers();
            // With Long.MAX_VALUE as the target limit, this is the connector limit minus removed,
            // or Long.MAX_VALUE minus removed when the limit is disabled. Example: limit 1000 and
            // 300 already removed leaves 700.
            long remaining = remainingCycleBudget(removed, Long.MAX_VALUE);
            // sendToBigNumberConsumers used part of the remaining cap. The long-compatible receivers
            // must therefore be planned from the remainder.
            for (SideTransfer transfer : mTransfers) {
                if (transfer != null && !transfer.hasBigNumberReceiver() && remaining > 0L) {
                    // Each side is offered the smaller of the remaining cap and its target's
                    // transfer limit, as reported back by quoteChunk from the storage.
                    long offered = ultimateHandler.quoteChunk(Math.min(remaining, getTransferLimitForTarget(transfer.getTarget())));
                    if (offered > 0L) {
                        // Simulate first, extract only min(offered, accepted), then send for real;
                        // whatever the real send does not take is added back to the storage, so
                        // that energy stays stored.
                        long accepted = transfer.send(offered, true);
                        if (accepted > 0L) {
                            long reserved = ultimateHandler.extractChunk(Math.min(offered, accepted));
                            if (reserved > 0L) {
                                long sent = transfer.send(reserved, false);
                                if (sent < reserved) {
                                    ultimateHandler.addEnergyLong(reserved - sent);
                                }
                                remaining -= sent;
                                removed = saturatingAdd(removed, sent);
                                recordExternalOutput(sent);
                            }
                        }
                    }
                }
            }
        }
        // The net change is received minus removed, clamped at Long.MIN_VALUE; the counters are
        // then cleared so that transfers outside a cycle start from zero.
        mChange = saturatingDifference(received, removed);
        received = 0L;
        removed = 0L;
    }

    /**
     * Serves each BigNumber receiver from a fresh snapshot of the container, quoted against the
     * cap left after removed, using the same simulate, extract, send and refund steps as the long
     * loop in onCycleEnd. An empty container or a spent cap ends the whole loop, not just that
     * side.
     */
    private void sendToBigNumberConsumers() {
        for (SideTransfer transfer : mTransfers) {
            if (transfer == null || !transfer.hasBigNumberReceiver()) {
                continue;
            }
            BigNumber available = ultimateHandler.getContainer().deepCopy();
            if (available.isEmpty()) {
                return;
            }
            if (!getDisableLimit()) {
                long budget = remainingCycleBudget(removed, getLimit());
                if (budget <= 0L) {
                    return;
                }
                available = available.quote(BigNumber.valueOf(budget));
            }
            BigNumber accepted = transfer.send(available, true);
            if (!accepted.isEmpty()) {
                // Only what the simulated send accepted is taken out of storage before the real
                // send.
                BigNumber reserved = ultimateHandler.extractContainer(accepted);
                if (!reserved.isEmpty()) {
                    BigNumber sent = transfer.send(reserved, false);
                    if (sent.compareTo(reserved) < 0) {
                        // Any shortfall of the real send against the reserved amount is returned
                        // to the container.
                        BigNumber refund = reserved.deepCopy();
                        refund.subtract(sent);
                        ultimateHandler.addEnergyContainer(refund);
                    }
                    if (!sent.isEmpty()) {
                        removed = saturatingAdd(removed, sent.getEnergyStoredLong());
                        externalOutputContainer.addEnergy(sent);
                    }
                }
            }
        }
    }

    /**
     * Points never accept input, and neither does a buffer already at or above bufferLimiter. The
     * amount is the least of maxReceive, the headroom, and this cycle's cap for that side's
     * target. Example: buffer 400, bufferLimiter 1000, maxReceive 800 and a cap of 500 left give
     * 500. A simulated call changes neither storage nor counters.
     */
    public long receive(long maxReceive, @Nonnull Direction side, boolean simulate, long bufferLimiter) {
        if (deviceType == FluxDeviceType.POINT || maxReceive <= 0L) {
            return 0L;
        }
        long buffer = getBuffer();
        if (bufferLimiter <= buffer) {
            return 0L;
        }
        long headroom = bufferLimiter - buffer;
        // The side's 3D data value indexes mTransfers; a null transfer falls back to the default
        // transfer limit.
        SideTransfer transfer = mTransfers[side.get3DDataValue()];
        long amount = Math.min(maxReceive, Math.min(headroom,
                remainingCycleBudget(received, getTransferLimitForTarget(transfer == null ? null : transfer.getTarget()))));
        if (amount <= 0L) {
            return 0L;
        }
        if (!simulate) {
            ultimateHandler.addEnergyLong(amount);
            received = saturatingAdd(received, amount);
            recordExternalInput(amount);
            if (transfer != null) {
                transfer.receive(amount);
            }
        }
        return amount;
    }

    /**
     * Plugs never give output. The amount is capped by maxExtract and this cycle's cap for the
     * side's target, then quoted when simulating or extracted otherwise; only a real positive
     * extraction updates removed and the output record.
     */
    public long extract(long maxExtract, @Nonnull Direction side, boolean simulate, long bufferLimiter) {
        if (deviceType == FluxDeviceType.PLUG || maxExtract <= 0L) {
            return 0L;
        }
        SideTransfer transfer = mTransfers[side.get3DDataValue()];
        long amount = Math.min(maxExtract, remainingCycleBudget(removed,
                getTransferLimitForTarget(transfer == null ? null : transfer.getTarget())));
        long result = simulate ? ultimateHandler.quoteChunk(amount) : ultimateHandler.extractChunk(amount);
        if (!simulate && result > 0L) {
            removed = saturatingAdd(removed, result);
            recordExternalOutput(result);
        }
        return result;
    }

    @Override
    public void addToBuffer(long energy) {
        // Non-positive amounts are ignored; the amount counts toward received, so it shares the
        // per-cycle cap with receive.
        if (energy <= 0L) {
            return;
        }
        ultimateHandler.addEnergyLong(energy);
        received = saturatingAdd(received, energy);
    }

    @Override
    public long removeFromBuffer(long energy) {
        if (energy <= 0L) {
            return 0L;
        }
        // removed grows by what extractChunk returned, which is also the result.
        long result = ultimateHandler.extractChunk(energy);
        removed = saturatingAdd(removed, result);
        return result;
    }

    /**
     * The long energy field holds the long view of the buffer. The exact container is written for
     * types 1 and 15; type 11 drops the large state and writes a compact summary instead.
     */
    @Override
    public void writeCustomTag(@Nonnull CompoundTag tag, byte type) {
        super.writeCustomTag(tag, type);
        // The long energy field is written for every type, so a type 11 summary still carries a
        // display value.
        tag.putLong("energy", getBuffer());
        if (type == 1 || type == 15) {
            ultimateHandler.writeCustomTag(tag);
        }
        if (type == 11) {
            // Strips every container key, including copies under components, before the summary is
            // added.
            removeLargeState(tag);
            writeSummary(tag);
        }
    }

    @Override
    public void readCustomTag(@Nonnull CompoundTag tag, byte type) {
        super.readCustomTag(tag, type);
        // A summary only sets the display buffer, clamped at zero, and never touches the
        // container.
        if (type == 11 && tag.getBoolean(SUMMARY_MARKER)) {
            clientDisplayBuffer = Math.max(0L, tag.getLong("energy"));
            useClientDisplayBuffer = true;
            return;
        }
        // Other types carry no container, and the stored one is left as it is.
        if (!hasPersistentContainer(type)) {
            return;
        }
        // A full state clears the display flag; a tag with only the long energy field sets the
        // container to that value, clamped at zero.
        if (UltimateFluxStorageHandler.hasPersistentState(tag)) {
            useClientDisplayBuffer = false;
            ultimateHandler.readCustomTag(tag);
        } else if (tag.contains("energy")) {
            ultimateHandler.setEnergy(BigInteger.valueOf(Math.max(0L, tag.getLong("energy"))));
        }
    }

    /**
     * GUI sync packets carry a full container snapshot when one was requested, or when the state
     * changed after 200 syncs without one.
     */
    @Override
    public void writePacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
        // super writes first and the flag comes before the state; readPacketBuffer reads in the
        // same order, so the two stay aligned.
        super.writePacketBuffer(buf, type);
        if (type == -1) {
            long revision = ultimateHandler.getStateRevision();
            // Example: after 200 syncs without a full snapshot, one is sent only if the revision
            // differs from lastFullGuiRevision; while the state stays unchanged, the counter keeps
            // rising and no full snapshot is sent.
            boolean fullSnapshot = fullGuiSnapshotPending
                    || (guiSyncsSinceFullSnapshot >= 200
                    && revision != lastFullGuiRevision);
            buf.writeBoolean(fullSnapshot);
            if (fullSnapshot) {
                ultimateHandler.writePacketState(buf);
                fullGuiSnapshotPending = false;
                guiSyncsSinceFullSnapshot = 0;
                lastFullGuiRevision = revision;
            } else {
                guiSyncsSinceFullSnapshot++;
            }
        }
    }

    @Override
    public void readPacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
        super.readPacketBuffer(buf, type);
        // The flag is read only for type -1, matching the writer, and the state is read only when
        // the flag is set.
        if (type == -1 && buf.readBoolean()) {
            ultimateHandler.readPacketState(buf);
        }
    }

    /**
     * The tag types that may carry the container or its long fallback.
     */
    private static boolean hasPersistentContainer(byte type) {
        return type == 1 || type == 11
                || type == 15;
    }

    /**
     * Removes the encoded key and older container keys at the top level and inside components;
     * components is put back so the edited compound is in the tag.
     */
    private static void removeLargeState(CompoundTag tag) {
        tag.remove(UltimateFluxStorageHandler.PERSISTENT_STATE_KEY);
        tag.remove("container_state");
        tag.remove("energy_symbol");
        tag.remove("symbol_energy");
        if (tag.contains("components")) {
            CompoundTag components = tag.getCompound("components");
            components.remove("energy_symbol");
            components.remove("symbol_energy");
            tag.put("components", components);
        }
    }

    /**
     * The summary carries state level, overflow count, revision and infinite flag, but not the
     * container.
     */
    private void writeSummary(CompoundTag tag) {
        tag.putBoolean(SUMMARY_MARKER, true);
        tag.putInt("state_level", getStateLevel());
        tag.putLong("overflow_count", getOverflowCount());
        // When an amount is held constant we must still expose that it has changed.
        tag.putLong("state_fingerprint", ultimateHandler.getStateRevision());
        tag.putBoolean("energy_infinite", isInfinite());
    }

    /**
     * Matching is a case-insensitive substring test of the target's class name against each
     * configured key, and the first match in map iteration order wins. A configured value of -2
     * means no limit, as Long.MAX_VALUE. A null target or no match gives the default limit.
     */
    private static long getTransferLimitForTarget(@Nullable BlockEntity target) {
        if (target == null) {
            return FluxConfig.defaultTransferLimit;
        }
        String className = target.getClass().getName().toLowerCase();
        for (Map.Entry<String, Long> entry : FluxConfig.modTransferLimits.entrySet()) {
            if (className.contains(entry.getKey().toLowerCase())) {
                return entry.getValue() == -2L ? Long.MAX_VALUE : entry.getValue();
            }
        }
        return FluxConfig.defaultTransferLimit;
    }

    /**
     * Example: limit 1000, target limit 600 and 200 already moved give 400; once transferred
     * reaches the cycle limit, the result is 0.
     */
    private long remainingCycleBudget(long transferred, long targetLimit) {
        long cycleLimit = getDisableLimit() ? targetLimit : Math.min(getLimit(), targetLimit);
        return transferred >= cycleLimit ? 0L : cycleLimit - transferred;
    }

    /**
     * Clamps only overflow past Long.MAX_VALUE; a non-positive amount is added without a check.
     */
    private static long saturatingAdd(long current, long amount) {
        return amount > 0L && current > Long.MAX_VALUE - amount ? Long.MAX_VALUE : current + amount;
    }

    /**
     * Clamps only underflow below Long.MIN_VALUE.
     */
    private static long saturatingDifference(long positive, long negative) {
        if (negative > 0L && positive < Long.MIN_VALUE + negative) {
            return Long.MIN_VALUE;
        }
        return positive - negative;
    }
}
