// Stand-in for Flux Networks 8.0.0's block entity type registry.
package sonar.fluxnetworks.register;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;

public final class RegistryBlockEntityTypes {

    private static final BlockEntityType<TileUltimateFluxStorage> ULTIMATE_FLUX_STORAGE_TYPE =
            new BlockEntityType<>(TileUltimateFluxStorage::new);
    public static final Supplier<BlockEntityType<TileUltimateFluxStorage>> ULTIMATE_FLUX_STORAGE =
            () -> ULTIMATE_FLUX_STORAGE_TYPE;

    private RegistryBlockEntityTypes() {
    }
}
