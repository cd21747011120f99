// Stand-in for Minecraft 1.21.1's DimensionDataStorage: keeps SavedData by name over saved tags (the data
// files); save() writes the dirty ones back, and a new storage over the same tags loads them through the factory.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {

    private final Map<String, SavedData> mCache = new HashMap<>();
    private final Map<String, CompoundTag> mFiles;

    public DimensionDataStorage(Map<String, CompoundTag> files) {
        mFiles = files;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) mCache.computeIfAbsent(name, key -> mFiles.containsKey(key)
                ? factory.deserializer().apply(mFiles.get(key), null) : factory.constructor().get());
    }

    public void save() {
        mCache.forEach((name, data) -> {
            if (data.isDirty()) {
                mFiles.put(name, data.save(new CompoundTag(), null));
                data.setDirty(false);
            }
        });
    }
}
