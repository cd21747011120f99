// Stand-in for Minecraft 1.21.1's Block: a block with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {

    private final BlockState mDefaultState = new BlockState(this);

    public BlockState defaultBlockState() {
        return mDefaultState;
    }
}
