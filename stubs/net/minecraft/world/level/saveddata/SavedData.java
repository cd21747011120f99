// Stand-in for Minecraft 1.21.1's SavedData: world data saved by the data storage while dirty.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {

    private boolean mDirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public boolean isDirty() {
        return mDirty;
    }

    /**
     * The game's Factory also has a data fix type, absent here.
     */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                               BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
