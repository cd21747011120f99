// Stand-in for Minecraft 1.21.1's Level: block states by position; a position is loaded while the level
// holds a state for it.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Level {

    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    private static final BlockState AIR = new Block().defaultBlockState();

    private final ResourceKey<Level> mDimension;
    private final boolean mClientSide;
    private final Map<Long, BlockState> mBlocks = new HashMap<>();

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        mDimension = dimension;
        mClientSide = clientSide;
    }

    public boolean isClientSide() {
        return mClientSide;
    }

    public ResourceKey<Level> dimension() {
        return mDimension;
    }

    public boolean isLoaded(BlockPos pos) {
        return mBlocks.containsKey(pos.asLong());
    }

    public BlockState getBlockState(BlockPos pos) {
        return mBlocks.getOrDefault(pos.asLong(), AIR);
    }

    /**
     * Flags are ignored and the result is always true, unlike Minecraft, which returns false
     * outside build height or for an unchanged state.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        mBlocks.put(pos.asLong(), state);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, AIR, 3);
    }
}
