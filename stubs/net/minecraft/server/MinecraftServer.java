// Stand-in for Minecraft 1.21.1's server: an overworld whose data storage sits over the saved data given
// (the world's data files). A new server over the same saved data is a restart.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {

    private final Map<ResourceKey<Level>, ServerLevel> mLevels = new HashMap<>();

    public MinecraftServer(Map<String, CompoundTag> savedData) {
        mLevels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(savedData)));
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return mLevels.get(dimension);
    }
}
