/*
 * Drives the Ultimate Flux Storage block entity through placement, chunk save and unload, server
 * restart, block breaking, item components and client updates against a stub world. place mirrors
 * how the game loads and starts a block entity, and saveAndUnload mirrors a chunk save. The map
 * savedData outlives each MinecraftServer, so building a new server over it is a restart. The
 * exact amount lives in saved data under a UUID that the chunk tag keeps. A last test covers how
 * that saved data hands out, copies and frees entries.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryBlocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TileUltimateFluxStorageTest {

    private static final BlockPos POS = new BlockPos(3, 70, -12);
    private static final BlockState STATE = RegistryBlocks.ULTIMATE_FLUX_STORAGE.get().defaultBlockState();
    /**
     * Seven times the threshold plus 12345 is far beyond a long, so any route through a long would
     * lose the low digits and the exact equality checks would fail.
     */
    private static final BigInteger HUGE = BigNumber.THRESHOLD_1E300_BI.multiply(BigInteger.valueOf(7)).add(BigInteger.valueOf(12345));
    /**
     * Tag key of the UUID that links a chunk tag to its entry in the saved data.
     */
    private static final String ID_KEY = "ultimate_saved_data_id";

    /**
     * Stands in for the world's data files and is kept across the restart in the first test.
     */
    private final Map<String, CompoundTag> savedData = new HashMap<>();
    /**
     * Not final, because the restart test replaces it with a level from a new server over the same
     * savedData.
     */
    private ServerLevel level = new MinecraftServer(savedData).getLevel(Level.OVERWORLD);
    /**
     * The second argument comes back as the FLUX_COLOR of the display stack, and the id 4 makes
     * this a valid network, unlike the id -1 used later.
     */
    private final FluxNetwork network = new FluxNetwork(4, 0xABCDEF);

    /** Sets the block and makes, loads, connects and ticks its block entity as the game does. */
    private TileUltimateFluxStorage place(CompoundTag chunkTag, DataComponentMap components, FluxNetwork connected) {
        level.setBlock(POS, STATE, 3);
        TileUltimateFluxStorage tile = RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get().create(POS, STATE);
        tile.setLevel(level);
        // Steps run in the game's order: chunk tag, then item components, then connect and the
        // first tick. A null source is skipped, so place(null, null, network) is a fresh
        // placement.
        if (chunkTag != null) {
            tile.readCustomTag(chunkTag, (byte) 1);
        }
        if (components != null) {
            tile.applyComponents(components);
        }
        tile.connect(connected);
        tile.tick();
        return tile;
    }

    /**
     * Builds a BigNumber from a BigInteger by setting it on a zero number.
     */
    private static BigNumber big(BigInteger value) {
        BigNumber number = new BigNumber(0L);
        number.setBigInteger(value);
        return number;
    }

    /**
     * The tile is unloaded before setRemoved, so the removal counts as an unload and the saved
     * data entry survives. The end of the first test removes the block first, and there the entry
     * is gone.
     */
    private static CompoundTag saveAndUnload(TileUltimateFluxStorage tile) {
        CompoundTag chunkTag = new CompoundTag();
        tile.writeCustomTag(chunkTag, (byte) 1);
        tile.onChunkUnloaded();
        tile.setRemoved();
        return chunkTag;
    }

    @Test
    void storageKeepsItsExactAmountThroughUnloadReloadAndServerRestart() {
        TileUltimateFluxStorage tile = place(null, null, network);
        tile.getEnergyCapability(FluxCapabilities.BIG_NUMBER_BLOCK, Direction.UP).receiveEnergy(big(HUGE), false);
        CompoundTag chunkTag = saveAndUnload(tile);
        // The chunk tag holds only the UUID and no exact state, and its long energy saturates at
        // Long.MAX_VALUE because HUGE does not fit.
        assertTrue(chunkTag.hasUUID(ID_KEY));
        assertFalse(UltimateFluxStorageHandler.hasPersistentState(chunkTag));
        assertEquals(Long.MAX_VALUE, chunkTag.getLong("energy"));

        // Reloading in the same level must find HUGE through the UUID, since the chunk tag itself
        // cannot hold it.
        tile = place(chunkTag, null, network);
        assertEquals(HUGE, tile.getStoredEnergyBigInteger());
        tile.getEnergyCapability(FluxCapabilities.BIG_NUMBER_BLOCK, null).receiveEnergy(BigNumber.valueOf(1L), false);
        chunkTag = saveAndUnload(tile);
        // Writes the level's data storage into savedData, so the server built below has something
        // to read.
        level.getDataStorage().save();

        level = new MinecraftServer(savedData).getLevel(Level.OVERWORLD);
        tile = place(chunkTag, null, network);
        // HUGE plus the 1 added before the second unload proves the change reached the saved data,
        // not only the first amount.
        assertEquals(HUGE.add(BigInteger.ONE), tile.getStoredEnergyBigInteger());

        UUID id = chunkTag.getUUID(ID_KEY);
        // Breaking the block before setRemoved is a real removal, which must drop the saved data
        // entry.
        level.removeBlock(POS, false);
        tile.setRemoved();
        assertFalse(UltimateFluxStorageSavedData.get(level).contains(id));
    }

    @Test
    void olderSavesAreTakenUp() {
        // An older save keeps the exact amount as magnitude bytes under "container_state". HUGE is
        // positive, so toByteArray gives the same value read as unsigned.
        CompoundTag legacy = new CompoundTag();
        legacy.putByteArray("container_state", HUGE.toByteArray());
        // The long energy of 5 must lose to the exact bytes.
        legacy.putLong("energy", 5L);
        TileUltimateFluxStorage tile = place(legacy, null, network);
        assertEquals(HUGE, tile.getStoredEnergyBigInteger());
        // After one load and save, the old format has become a UUID reference.
        assertTrue(saveAndUnload(tile).hasUUID(ID_KEY));

        CompoundTag energyOnly = new CompoundTag();
        // With no exact state, the long energy alone is the amount.
        energyOnly.putLong("energy", 987L);
        assertEquals(BigInteger.valueOf(987L), place(energyOnly, null, network).getStoredEnergyBigInteger());
    }

    @Test
    void longApisOnlyExtractOnAValidNetworkAndStatisticsRecordBothWays() {
        // An id of -1 makes an invalid network, on which long extraction must give nothing.
        FluxNetwork none = new FluxNetwork(-1, 0);
        TileUltimateFluxStorage tile = place(null, null, none);
        IEnergyStorage fe = tile.getEnergyCapability(Capabilities.EnergyStorage.BLOCK, Direction.NORTH);
        IFNEnergyStorage flux = tile.getEnergyCapability(FluxCapabilities.BLOCK, Direction.NORTH);
        IBigNumberEnergyStorage bigNumber = tile.getEnergyCapability(FluxCapabilities.BIG_NUMBER_BLOCK, Direction.NORTH);
        // BigNumber insertion works even without a valid network.
        bigNumber.receiveEnergy(BigNumber.valueOf(1000L), false);
        assertEquals(0, fe.extractEnergy(10, false));
        assertEquals(0L, flux.extractEnergyL(10L, false));
        assertFalse(fe.canExtract());

        tile.connect(network);
        // Even on a valid network the FE and long receive paths accept nothing, so only the
        // BigNumber path fills the storage.
        assertEquals(0, fe.receiveEnergy(10, false));
        assertEquals(0L, flux.receiveEnergyL(10L, false));
        bigNumber.receiveEnergy(BigNumber.valueOf(50L), false);
        // Trace: 1000 + 50 = 1050 stored, minus 300 leaves 750, minus 200 leaves 550, and the
        // simulated extraction of 550 removes nothing before the real one empties it.
        assertEquals(300L, flux.extractEnergyL(300L, false));
        assertEquals(200, fe.extractEnergy(200, false));
        assertEquals(550L, bigNumber.extractEnergy(BigNumber.valueOf(10_000L), true).getEnergyStoredLong());
        assertEquals(550L, bigNumber.extractEnergy(BigNumber.valueOf(10_000L), false).getEnergyStoredLong());
        assertTrue(tile.getContainer().isEmpty());
        assertEquals(0L, flux.extractEnergyL(1L, false));
        // Input counts only the 50 received while connected. The 1000 received on the invalid
        // network is not recorded.
        assertEquals(50L, network.getStatistics().getTotalInput().getEnergyStoredLong());
        // Output is 300 + 200 + 550 = 1050. The simulated extraction is not counted.
        assertEquals(1050L, network.getStatistics().getTotalOutput().getEnergyStoredLong());
    }

    @Test
    void itemCarriesTheExactStateAndTheDisplayStackShowsIt() {
        TileUltimateFluxStorage tile = place(null, null, network);
        tile.getEnergyCapability(FluxCapabilities.BIG_NUMBER_BLOCK, null).receiveEnergy(big(HUGE), false);
        ItemStack display = tile.getDisplayStack();
        // The stub Language returns the key as its own text, so the custom name is the translation
        // key.
        assertEquals("block.fluxnetworks.ultimate_flux_storage", display.get(DataComponents.CUSTOM_NAME).getString());
        assertEquals(Optional.of(0xABCDEF), display.get(FluxDataComponents.FLUX_COLOR));
        // The long STORED_ENERGY saturates, while SYMBOL_ENERGY below carries the exact amount.
        assertEquals(Long.MAX_VALUE, display.get(FluxDataComponents.STORED_ENERGY));
        BigNumber symbol = new BigNumber(0L);
        display.get(FluxDataComponents.SYMBOL_ENERGY).containerState().applyTo(symbol);
        assertEquals(HUGE, symbol.toBigInteger());

        // Components are collected before the block is broken, then placed again with no chunk
        // tag. HUGE can only come back through these components.
        DataComponentMap components = tile.collectComponents();
        level.removeBlock(POS, false);
        tile.setRemoved();
        assertEquals(HUGE, place(null, components, network).getStoredEnergyBigInteger());
    }

    @Test
    void updateTagCarriesTheSummaryAndTheClientShowsItsEnergy() {
        TileUltimateFluxStorage tile = place(null, null, network);
        tile.getEnergyCapability(FluxCapabilities.BIG_NUMBER_BLOCK, null).receiveEnergy(BigNumber.valueOf(4321L), false);
        CompoundTag update = new CompoundTag();
        // Type 11 is the update tag. It must leave out both the exact state and the saved data
        // UUID.
        tile.writeCustomTag(update, (byte) 11);
        assertFalse(UltimateFluxStorageHandler.hasPersistentState(update));
        assertFalse(update.contains(ID_KEY));

        TileUltimateFluxStorage client = RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get().create(POS, STATE);
        // This level, built with true as its second argument, is the client here. The tile stays
        // unconnected, so its display stack has no color.
        client.setLevel(new Level(Level.OVERWORLD, true));
        client.readCustomTag(update, (byte) 11);
        // The client only learns the summary, which sets the long buffer to 4321.
        assertEquals(4321L, client.getTransferHandler().getBuffer());
        assertEquals(Optional.empty(), client.getDisplayStack().get(FluxDataComponents.FLUX_COLOR));
    }

    @Test
    void savedDataAttachAndReleaseRules() {
        UltimateFluxStorageSavedData data = new UltimateFluxStorageSavedData();
        UltimateFluxStorageHandler first = new UltimateFluxStorageHandler(BigInteger.valueOf(42L));
        // A null id asks for a new entry for this handler.
        UUID id = data.attach(null, "minecraft:overworld@1", first);

        UltimateFluxStorageHandler copied = new UltimateFluxStorageHandler();
        // Attaching an id already owned at another position makes a new entry with a new id and
        // copies the amount (42) into the new handler. This is the path of a copied item.
        UUID copiedId = data.attach(id, "minecraft:overworld@2", copied);
        assertNotEquals(id, copiedId);
        assertEquals(BigInteger.valueOf(42L), copied.getStoredEnergyBigInteger());

        UltimateFluxStorageHandler stranger = new UltimateFluxStorageHandler();
        // A handler that does not own the entry can neither detach nor remove it.
        data.detach(id, stranger);
        data.remove(id, stranger);
        assertTrue(data.contains(id));
        first.addEnergyLong(8L);
        // Once the owner has detached, a remove call takes the entry away, even from the handler
        // that was refused above.
        data.detach(id, first);
        data.remove(id, stranger);
        assertFalse(data.contains(id));
    }
}
