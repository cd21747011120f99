// Stand-in for Minecraft 1.21.1's CompoundTag: named values kept in memory.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag {

    private final Map<String, Object> mTags = new HashMap<>();

    public Set<String> getAllKeys() {
        return mTags.keySet();
    }

    public boolean contains(String key) {
        return mTags.containsKey(key);
    }

    public void remove(String key) {
        mTags.remove(key);
    }

    public void put(String key, CompoundTag tag) {
        mTags.put(key, tag);
    }

    public void putLong(String key, long value) {
        mTags.put(key, value);
    }

    public void putInt(String key, int value) {
        mTags.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mTags.put(key, value);
    }

    public void putString(String key, String value) {
        mTags.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        mTags.put(key, value);
    }

    public void putUUID(String key, UUID value) {
        mTags.put(key, value);
    }

    /**
     * A value stored by putInt reads as 0 here, unlike Minecraft, whose getLong reads any numeric
     * tag.
     */
    public long getLong(String key) {
        return get(key, Long.class, 0L);
    }

    public boolean getBoolean(String key) {
        return get(key, Boolean.class, false);
    }

    public String getString(String key) {
        return get(key, String.class, "");
    }

    public byte[] getByteArray(String key) {
        return get(key, byte[].class, new byte[0]);
    }

    public CompoundTag getCompound(String key) {
        return get(key, CompoundTag.class, new CompoundTag());
    }

    public boolean hasUUID(String key) {
        return mTags.get(key) instanceof UUID;
    }

    public UUID getUUID(String key) {
        return get(key, UUID.class, null);
    }

    private <T> T get(String key, Class<T> type, T fallback) {
        Object value = mTags.get(key);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }
}
