// Stand-in for Minecraft 1.21.1's BlockEntityType: creates the block entity of its type.
package net.minecraft.world.level.block.entity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {

    private final BiFunction<BlockPos, BlockState, T> mFactory;

    public BlockEntityType(BiFunction<BlockPos, BlockState, T> factory) {
        mFactory = factory;
    }

    public T create(BlockPos pos, BlockState state) {
        return mFactory.apply(pos, state);
    }
}
