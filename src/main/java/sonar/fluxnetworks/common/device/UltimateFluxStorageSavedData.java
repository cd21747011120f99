/*
 * Keeps one encoded storage state and an owner string per UUID in the overworld's saved data, and
 * binds each entry to at most one live UltimateFluxStorageHandler at a time. attach binds a
 * handler, gives it the stored bytes and sets its state-change listener to mark this data dirty.
 * detach takes a last snapshot and unbinds it, and remove deletes the entry. Entry.snapshot
 * re-encodes only when the handler's revision has moved, and save calls it so the written bytes
 * follow the live state.
 */
package sonar.fluxnetworks.common.device;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import sonar.fluxnetworks.common.device.energy.container.BigNumberStateCodec;

public final class UltimateFluxStorageSavedData extends SavedData {

    public static final String DATA_NAME = "fluxnetworks_ultimate_storage_states";
    private static final String STATES_KEY = "states";
    private static final String OWNER_KEY = "owner";
    private static final String STATE_KEY = "state";
    /**
     * Capped in two places: load skips keys beyond it, and attach throws instead of creating a new
     * entry.
     */
    private static final int MAX_ENTRIES = 100_000;

    private final Map<UUID, Entry> entries = new HashMap<>();

    /**
     * Always resolves the overworld's storage, so every dimension shares one instance;
     * computeIfAbsent either creates it empty or loads it under DATA_NAME.
     */
    public static UltimateFluxStorageSavedData get(ServerLevel level) {
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is unavailable");
        }
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(UltimateFluxStorageSavedData::new, UltimateFluxStorageSavedData::load),
                DATA_NAME
        );
    }

    static UltimateFluxStorageSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        UltimateFluxStorageSavedData data = new UltimateFluxStorageSavedData();
        CompoundTag states = tag.getCompound(STATES_KEY);
        for (String key : states.getAllKeys()) {
            if (data.entries.size() >= MAX_ENTRIES) {
                break;
            }
            // A key that is not a UUID makes fromString throw IllegalArgumentException, and only
            // that entry is dropped.
            try {
                UUID id = UUID.fromString(key);
                CompoundTag saved = states.getCompound(key);
                byte[] encoded = saved.getByteArray(STATE_KEY);
                // Bytes failing the codec header check are skipped, so each loaded entry starts
                // with bytes and no live handler.
                if (BigNumberStateCodec.isEncoded(encoded)) {
                    data.entries.put(id, new Entry(saved.getString(OWNER_KEY), encoded));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag states = new CompoundTag();
        for (Map.Entry<UUID, Entry> pair : this.entries.entrySet()) {
            Entry entry = pair.getValue();
            // Refreshes the bytes from a live handler first; an entry whose snapshot is still null
            // is left out of the file.
            byte[] encoded = entry.snapshot();
            if (encoded == null) {
                continue;
            }
            CompoundTag saved = new CompoundTag();
            saved.putString(OWNER_KEY, entry.owner);
            saved.putByteArray(STATE_KEY, encoded);
            states.put(pair.getKey().toString(), saved);
        }
        tag.put(STATES_KEY, states);
        return tag;
    }

    /**
     * Returns requestedId unless it is null or owned by someone else. Example: id X owned by "a"
     * attached with owner "b" seeds the handler with X's bytes, then returns a fresh random id,
     * leaving X as it was.
     */
    public UUID attach(UUID requestedId, String owner, UltimateFluxStorageHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Ultimate handler is required");
        }
        String safeOwner = owner == null ? "" : owner;
        UUID id = requestedId;
        Entry entry = id == null ? null : this.entries.get(id);
        if (entry != null && !entry.owner.equals(safeOwner)) {
            byte[] source = entry.snapshot();
            if (source != null) {
                handler.restoreEncodedState(source);
            }
            id = null;
            entry = null;
        }
        if (entry == null) {
            if (this.entries.size() >= MAX_ENTRIES) {
                throw new IllegalStateException("Too many Ultimate Flux Storage SavedData entries");
            }
            // An unknown non-null id is reused as the key; only a null id draws random UUIDs until
            // one is free.
            if (id == null) {
                do {
                    id = UUID.randomUUID();
                } while (this.entries.containsKey(id));
            }
            // The new entry has no bytes yet; the next snapshot takes them from the handler.
            entry = new Entry(safeOwner, null);
            this.entries.put(id, entry);
            setDirty();
        } else {
            // A different handler already bound here gets a final snapshot and loses its listener
            // before the new one takes over.
            if (entry.liveHandler != null && entry.liveHandler != handler) {
                entry.snapshot();
                entry.liveHandler.setStateChangeListener(null);
            }
            if (entry.encodedState != null) {
                handler.restoreEncodedState(entry.encodedState);
                // Recording the revision right after restoring means snapshot won't re-encode
                // until the handler reports a change.
                entry.encodedRevision = handler.getStateRevision();
            }
        }
        entry.owner = safeOwner;
        entry.liveHandler = handler;
        handler.setStateChangeListener(this::setDirty);
        return id;
    }

    /**
     * Does nothing unless this exact handler is bound to id; the entry and its bytes stay for a
     * later attach.
     */
    public void detach(UUID id, UltimateFluxStorageHandler handler) {
        if (id == null) {
            return;
        }
        Entry entry = this.entries.get(id);
        if (entry == null || entry.liveHandler != handler) {
            return;
        }
        // Dirty is set only when the final snapshot re-encoded, seen as a changed revision.
        long previousRevision = entry.encodedRevision;
        entry.snapshot();
        if (entry.encodedRevision != previousRevision) {
            setDirty();
        }
        handler.setStateChangeListener(null);
        entry.liveHandler = null;
    }

    public void remove(UUID id, UltimateFluxStorageHandler handler) {
        if (id == null) {
            return;
        }
        Entry entry = this.entries.get(id);
        if (entry == null) {
            return;
        }
        // A call from a handler other than the bound one leaves the entry in place.
        if (entry.liveHandler != null && entry.liveHandler != handler) {
            return;
        }
        if (entry.liveHandler != null) {
            entry.liveHandler.setStateChangeListener(null);
        }
        this.entries.remove(id);
        setDirty();
    }

    public boolean contains(UUID id) {
        return id != null && this.entries.containsKey(id);
    }

    private static final class Entry {

        private String owner;
        private byte[] encodedState;
        /**
         * Long.MIN_VALUE means no snapshot has been taken yet.
         */
        private long encodedRevision = Long.MIN_VALUE;
        private UltimateFluxStorageHandler liveHandler;

        private Entry(String owner, byte[] encodedState) {
            this.owner = owner == null ? "" : owner;
            this.encodedState = encodedState;
        }

        /**
         * With no live handler, returns whatever is cached, possibly null.
         */
        private byte[] snapshot() {
            if (this.liveHandler != null && (this.encodedState == null || this.encodedRevision != this.liveHandler.getStateRevision())) {
                this.encodedState = this.liveHandler.snapshotEncodedState();
                this.encodedRevision = this.liveHandler.getStateRevision();
            }
            return this.encodedState;
        }
    }
}
