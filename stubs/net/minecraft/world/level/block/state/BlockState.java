// Stand-in for Minecraft 1.21.1's BlockState: a state of one block.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {

    private final Block mBlock;

    public BlockState(Block block) {
        mBlock = block;
    }

    public boolean is(Block block) {
        return mBlock == block;
    }
}
