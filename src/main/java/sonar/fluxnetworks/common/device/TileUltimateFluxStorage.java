/*
 * Block entity for an ultimate flux storage whose energy is held by a handler bound to a per-level
 * saved-data store under a UUID. The server attaches the handler on the first tick, or when it
 * writes a type 1 tag, and stores the id that attach returns. Chunk unload detaches the entry;
 * removal deletes it only when the block at the position is no longer an ultimate storage. Reading
 * a type 1 tag records the id, whether the tag holds embedded state, and a legacy "energy" value
 * that seeds an empty container when nothing else exists. Two per-side capability wrappers expose
 * the store: a long/int one that can only extract, and a big-number one that can receive and
 * extract.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.data.SymbolEnergyComponent;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;
import sonar.fluxnetworks.common.util.FluxGuiStack;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryBlocks;

public class TileUltimateFluxStorage extends TileFluxStorage {

    /**
     * Tag key for the UUID; only written and read for type 1 tags.
     */
    private static final String SAVED_DATA_ID_KEY = "ultimate_saved_data_id";

    /**
     * Null until read from a tag or returned by attach, so the first attach may receive null.
     */
    private UUID savedDataId;
    /**
     * Guards against attaching twice and against detaching something never attached.
     */
    private boolean savedDataAttached;
    /**
     * True when the last type 1 tag carried its own persistent state, which blocks the legacy
     * energy fallback.
     */
    private boolean loadedEmbeddedState;
    /**
     * Legacy energy from the tag, never negative; cleared once attach has used or skipped it.
     */
    private long missingStateFallbackEnergy;

    public TileUltimateFluxStorage(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        super(RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get(), pos, state, new FluxStorageHandler.Ultimate());
        // Set in the constructor, so it holds before any tag is read or any tick runs.
        getUltimateHandler().setExternalizedPersistence(true);
    }

    @Override
    protected void onFirstTick() {
        // Attaching first means the base first-tick logic sees the handler already bound to saved
        // data.
        ensureSavedDataAttached();
        super.onFirstTick();
    }

    @Override
    public void writeCustomTag(@Nonnull CompoundTag tag, byte type) {
        // Only server-side type 1 tags attach and carry the id; other types are written by the
        // superclass alone.
        if (type == 1 && level instanceof ServerLevel) {
            ensureSavedDataAttached();
        }
        super.writeCustomTag(tag, type);
        if (type == 1 && savedDataId != null && level instanceof ServerLevel) {
            tag.putUUID(SAVED_DATA_ID_KEY, savedDataId);
        }
    }

    @Override
    public void readCustomTag(@Nonnull CompoundTag tag, byte type) {
        if (type == 1) {
            // A missing key resets the id to null instead of keeping an earlier value.
            savedDataId = tag.hasUUID(SAVED_DATA_ID_KEY) ? tag.getUUID(SAVED_DATA_ID_KEY) : null;
            loadedEmbeddedState = UltimateFluxStorageHandler.hasPersistentState(tag);
            // An absent or negative value becomes 0, for example -5 gives 0, so the fallback check
            // in ensureSavedDataAttached skips it.
            missingStateFallbackEnergy = Math.max(0, tag.getLong("energy"));
        }
        // These fields are set before the superclass reads the rest of the tag.
        super.readCustomTag(tag, type);
    }

    @Override
    public void onChunkUnloaded() {
        // Passing false keeps the saved entry so a reloaded chunk can reattach under the same id.
        detachSavedData(false);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        // Broken means the position is loaded and now holds another block; an unloaded position or
        // null level counts as not broken, so the entry is kept.
        final boolean blockWasBroken = level != null
                && level.isLoaded(worldPosition)
                && !level.getBlockState(worldPosition).is(RegistryBlocks.ULTIMATE_FLUX_STORAGE.get());
        detachSavedData(blockWasBroken);
        super.setRemoved();
    }

    private void ensureSavedDataAttached() {
        // Client levels and already attached tiles do nothing.
        if (savedDataAttached || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        final UltimateFluxStorageSavedData data = UltimateFluxStorageSavedData.get(serverLevel);
        final boolean durableStateExists = data.contains(savedDataId);
        final UltimateFluxStorageHandler handler = getUltimateHandler().getUltimateHandler();
        // Seeds the energy only when there is no saved entry, no embedded state, positive legacy
        // energy and an empty container; a tag with energy 5000 and no entry starts with 5000.
        if (!durableStateExists && !loadedEmbeddedState && missingStateFallbackEnergy > 0
                && handler.getContainer().isEmpty()) {
            handler.setEnergy(BigInteger.valueOf(missingStateFallbackEnergy));
        }
        // The id returned by attach replaces the stored one and is written by later type 1 saves.
        savedDataId = data.attach(savedDataId, savedDataOwner(), handler);
        savedDataAttached = true;
        // Cleared so a later reattach after a detach never reapplies the legacy value.
        loadedEmbeddedState = false;
        missingStateFallbackEnergy = 0;
    }

    private void detachSavedData(boolean remove) {
        if (!savedDataAttached || savedDataId == null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        final UltimateFluxStorageSavedData data = UltimateFluxStorageSavedData.get(serverLevel);
        final UltimateFluxStorageHandler handler = getUltimateHandler().getUltimateHandler();
        if (remove) {
            // Remove deletes the saved entry, while detach only unbinds it.
            data.remove(savedDataId, handler);
        } else {
            data.detach(savedDataId, handler);
        }
        savedDataAttached = false;
    }

    private String savedDataOwner() {
        // Owner string is the dimension id, "@" and the packed block position.
        return level.dimension().location() + "@" + worldPosition.asLong();
    }

    public long getMaxTransferLimit() {
        return Long.MAX_VALUE;
    }

    @Nonnull
    @Override
    public ItemStack getDisplayStack() {
        ItemStack stack = FluxGuiStack.ULTIMATE_STORAGE.copy();
        // The client has no network color to show, so the color is set to empty.
        if (level.isClientSide()) {
            stack.set(FluxDataComponents.FLUX_COLOR, Optional.empty());
        } else {
            stack.set(FluxDataComponents.FLUX_COLOR, Optional.of(getNetwork().getNetworkColor()));
        }
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(
                Language.getInstance().getOrDefault(stack.getItem().getDescriptionId())));
        // STORED_ENERGY gets the long buffer; SYMBOL_ENERGY carries the full container.
        stack.set(FluxDataComponents.STORED_ENERGY, getTransferHandler().getBuffer());
        stack.set(FluxDataComponents.SYMBOL_ENERGY, SymbolEnergyComponent.of(getContainer()));
        return stack;
    }

    public FluxStorageHandler.Ultimate getUltimateHandler() {
        // The cast holds because the constructor always passes a FluxStorageHandler.Ultimate.
        return (FluxStorageHandler.Ultimate) getTransferHandler();
    }

    public BigInteger getStoredEnergyBigInteger() {
        return getUltimateHandler().getStoredEnergyBigInteger();
    }

    public int getEnergyStateLevel() {
        return getUltimateHandler().getStateLevel();
    }

    public long getEnergyOverflowCount() {
        return getUltimateHandler().getOverflowCount();
    }

    public BigNumber getContainer() {
        return getUltimateHandler().getUltimateHandler().getContainer();
    }

    public ContainerState getContainerState() {
        return getUltimateHandler().getUltimateHandler().getContainerState();
    }

    public boolean isInfinite() {
        return getUltimateHandler().isInfinite();
    }

    public boolean isUncountable() {
        return getUltimateHandler().isUncountable();
    }

    // ---- energy capability wrapper ----

    private final Map<Direction, EnergyStorage> mEnergyStorage = new HashMap<>();
    /**
     * Wrappers are cached per side and rebuilt lazily after invalidation.
     */
    private final Map<Direction, BigNumberEnergyStorage> mBigNumberEnergyStorage = new HashMap<>();

    @Override
    public void invalidateCapabilities() {
        // Clearing the caches makes the next lookup build new wrappers.
        mEnergyStorage.clear();
        mBigNumberEnergyStorage.clear();
        super.invalidateCapabilities();
    }

    @SuppressWarnings("unchecked")
    public <T> T getEnergyCapability(BlockCapability<T, Direction> cap, @Nullable Direction side) {
        if (isRemoved()) {
            return null;
        }
        // A null side maps to DOWN, so it shares that side's wrapper.
        final Direction capabilitySide = side != null ? side : Direction.DOWN;
        if (cap == FluxCapabilities.BIG_NUMBER_BLOCK) {
            return (T) mBigNumberEnergyStorage.computeIfAbsent(capabilitySide, BigNumberEnergyStorage::new);
        }
        // The long/int wrapper is built before the capability check, so an unmatched capability
        // still caches one but returns null.
        final EnergyStorage storage = mEnergyStorage.computeIfAbsent(capabilitySide, EnergyStorage::new);
        if (cap == FluxCapabilities.BLOCK
                || cap == Capabilities.EnergyStorage.BLOCK) {
            return (T) storage;
        }
        return null;
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        final SymbolEnergyComponent symbol = componentInput.get(FluxDataComponents.SYMBOL_ENERGY);
        if (symbol != null) {
            // Restores the container state from the item component when the block is placed from a
            // stack.
            getUltimateHandler().getUltimateHandler().setContainerState(symbol.containerState());
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Writes the current container into the components so the drop keeps the full amount.
        components.set(FluxDataComponents.SYMBOL_ENERGY, SymbolEnergyComponent.of(getContainer()));
    }

    public boolean canPlayerAccess(Player player) { return true; }

    /**
     * Long/int energy view that never accepts energy and extracts only while the network is valid.
     */
    private class EnergyStorage implements IFNEnergyStorage, IEnergyStorage {

        @Nonnull private final Direction mSide;

        public EnergyStorage(@Nonnull Direction side) { mSide = side; }

        // -- IEnergyStorage (int API) --

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Clamps to int range; with an int request the result cannot exceed it anyway.
            return (int) Math.min(extractEnergyL(maxExtract, simulate), Integer.MAX_VALUE);
        }

        @Override
        public int getEnergyStored() {
            // A buffer of 3,000,000,000 is reported as Integer.MAX_VALUE.
            return (int) Math.min(getEnergyStoredL(), Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            return Integer.MAX_VALUE;
        }

        // -- IFNEnergyStorage (long API) --

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            if (!getNetwork().isValid()) return 0;
            // Takes the smaller of the request and the handler's quote; for a request of 100 and a
            // quote of 40, 40 is extracted.
            long toExtract = Math.min(maxExtract,
                    getUltimateHandler().getUltimateHandler().quoteChunk(maxExtract));
            if (toExtract <= 0) return 0;
            if (!simulate) {
                // Only a real extraction changes the handler, records output statistics and marks
                // the change.
                getUltimateHandler().getUltimateHandler().extractChunk(toExtract);
                getNetwork().getStatistics().recordExternalOutput(BigNumber.valueOf(toExtract));
                markUltimateEnergyChanged();
            }
            return toExtract;
        }

        @Override
        public long getEnergyStoredL() {
            return getUltimateHandler().getBuffer();
        }

        @Override
        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
        }

        @Override
        public boolean canExtract() {
            return getNetwork().isValid();
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    }

    /**
     * Big-number view that accepts any positive amount in full and extracts up to the requested
     * amount.
     */
    private class BigNumberEnergyStorage implements IBigNumberEnergyStorage {
        private final Direction mSide;

        private BigNumberEnergyStorage(Direction side) {
            mSide = side;
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            // Null, zero or negative amounts return a new zero and change nothing.
            if (maximum == null || maximum.signum() <= 0) {
                return new BigNumber(0L);
            }
            // The returned value and the value stored are separate copies, so neither aliases the
            // caller's object.
            final BigNumber accepted = maximum.deepCopy();
            if (!simulate) {
                getUltimateHandler().getUltimateHandler().addEnergyContainer(accepted.deepCopy());
                // Energy is stored even without a valid network; only the statistics depend on it.
                if (getNetwork().isValid()) {
                    getNetwork().getStatistics().recordExternalInput(accepted);
                }
                markUltimateEnergyChanged();
            }
            return accepted;
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            if (maximum == null || maximum.signum() <= 0) {
                return new BigNumber(0L);
            }
            if (simulate) {
                // Simulation returns the handler's quote and changes nothing.
                return getUltimateHandler().getUltimateHandler().quoteContainer(maximum);
            }
            final BigNumber extracted = getUltimateHandler().getUltimateHandler().extractContainer(maximum.deepCopy());
            // An empty extraction records no statistics and marks nothing.
            if (!extracted.isEmpty()) {
                if (getNetwork().isValid()) {
                    getNetwork().getStatistics().recordExternalOutput(extracted);
                }
                markUltimateEnergyChanged();
            }
            return extracted;
        }

        @Override
        public BigNumber getEnergyStored() {
            // Returns a copy so callers cannot change the container through it.
            return getContainer().deepCopy();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    private void markUltimateEnergyChanged() {
        // Marks only on the server, so client-side calls change nothing here.
        if (level != null && !level.isClientSide()) {
            markEnergyChanged();
        }
    }
}
