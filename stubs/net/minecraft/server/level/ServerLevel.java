// Stand-in for Minecraft 1.21.1's ServerLevel: a server-side level with its data storage.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {

    private final MinecraftServer mServer;
    private final DimensionDataStorage mDataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        mServer = server;
        mDataStorage = dataStorage;
    }

    public MinecraftServer getServer() {
        return mServer;
    }

    public DimensionDataStorage getDataStorage() {
        return mDataStorage;
    }
}
