// Example: plays the host (the game and Flux Networks) for one Ultimate Flux Storage.
package dev.tortevio.fluxnetworksultimateaddon.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryBlocks;

/**
 * Runs one storage through insertion, extraction, a restart over the same saved data and a
 * break-and-place cycle, printing the results after each stage.
 */
public final class UltimateStorageExample {

    private static final BlockPos POS = new BlockPos(8, 64, -8);
    private static final BlockState STATE = RegistryBlocks.ULTIMATE_FLUX_STORAGE.get().defaultBlockState();

    public static void main(String[] args) throws ReflectiveOperationException {
        if (args.length != 2) {
            System.out.println("usage: INSERT EXTRACT (energy to insert, any whole number such as 1e305; FE to extract)");
            return;
        }
        // Parsing goes through BigDecimal so that a value written as 1e305 is accepted.
        // toBigIntegerExact throws ArithmeticException for a fractional value such as 1.5, and
        // setBigInteger turns a negative value into zero.
        BigNumber insert = new BigNumber(0L);
        insert.setBigInteger(new BigDecimal(args[0]).toBigIntegerExact());
        int extract = Integer.parseInt(args[1]);

        Class<?> modClass = Class.forName("dev.tortevio.fluxnetworksultimateaddon.FluxNetworksUltimateAddon");
        System.out.println("constructing mod " + modClass.getAnnotation(Mod.class).value());
        // Constructed by reflection through its no-argument constructor, as the mod loader does,
        // before any level or tile exists.
        modClass.getDeclaredConstructor().newInstance();

        // Shared by both servers made below, so the SavedData the first server saves into it is
        // what the second one loads.
        Map<String, CompoundTag> savedData = new HashMap<>();
        ServerLevel level = new MinecraftServer(savedData).getLevel(Level.OVERWORLD);
        FluxNetwork network = new FluxNetwork(1, 0x2E9EFF);
        TileUltimateFluxStorage tile = place(level, network, null, null);

        // Inserted through the BigNumber capability so that amounts past the long range arrive
        // whole; the extraction below goes through the int-based FE capability on the opposite
        // face.
        tile.getEnergyCapability(FluxCapabilities.BIG_NUMBER_BLOCK, Direction.UP).receiveEnergy(insert, false);
        int extracted = tile.getEnergyCapability(Capabilities.EnergyStorage.BLOCK, Direction.DOWN).extractEnergy(extract, false);
        System.out.println("extracted FE: " + extracted);
        System.out.println("stored: " + tile.getStoredEnergyBigInteger());
        System.out.println("overflow count: " + tile.getEnergyOverflowCount() + ", infinite: " + tile.isInfinite()
                + ", uncountable: " + tile.isUncountable());
        System.out.println("network input: " + network.getStatistics().getTotalInput()
                + ", output: " + network.getStatistics().getTotalOutput());

        // The chunk tag is written and the dirty SavedData is saved into savedData while the tile
        // is still live; only after that is it unloaded and removed.
        CompoundTag chunkTag = new CompoundTag();
        tile.writeCustomTag(chunkTag, (byte) 1);
        level.getDataStorage().save();
        tile.onChunkUnloaded();
        tile.setRemoved();
        // Reads 0 when the tag holds no Long under "energy".
        System.out.println("chunk tag energy (long view): " + chunkTag.getLong("energy"));

        // A fresh server and level over the same map, so the only state the new tile can get back
        // is what chunkTag and savedData carry.
        level = new MinecraftServer(savedData).getLevel(Level.OVERWORLD);
        tile = place(level, network, chunkTag, null);
        System.out.println("after restart: " + tile.getStoredEnergyBigInteger());

        // The components are what the dropped item would carry; removeBlock sets air, and the new
        // tile is then built from the components alone, with no chunk tag.
        DataComponentMap components = tile.collectComponents();
        level.removeBlock(POS, false);
        tile.setRemoved();
        tile = place(level, network, null, components);
        System.out.println("after placing the item: " + tile.getStoredEnergyBigInteger());
    }

    /** Sets the block, makes its block entity by the registered type, loads it, connects and ticks it. */
    private static TileUltimateFluxStorage place(ServerLevel level, FluxNetwork network, CompoundTag chunkTag,
                                                 DataComponentMap components) {
        level.setBlock(POS, STATE, 3);
        TileUltimateFluxStorage tile = RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get().create(POS, STATE);
        tile.setLevel(level);
        // Both sources of state are loaded before connect and the first tick, so the tick already
        // sees the restored amount.
        if (chunkTag != null) {
            tile.readCustomTag(chunkTag, (byte) 1);
        }
        if (components != null) {
            tile.applyComponents(components);
        }
        tile.connect(network);
        tile.tick();
        return tile;
    }
}
