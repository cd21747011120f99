// Stand-in for Flux Networks 8.0.0's block registry.
package sonar.fluxnetworks.register;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public final class RegistryBlocks {

    private static final Block ULTIMATE_FLUX_STORAGE_BLOCK = new Block();
    public static final Supplier<Block> ULTIMATE_FLUX_STORAGE = () -> ULTIMATE_FLUX_STORAGE_BLOCK;

    private RegistryBlocks() {
    }
}
