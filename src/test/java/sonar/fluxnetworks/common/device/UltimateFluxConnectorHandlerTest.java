/*
 * Tests UltimateFluxConnectorHandler as plug, point and storage. The plug tests cover the
 * per-cycle receive limit, the per-mod limits in FluxConfig and the disabled limit. The point test
 * covers feeding BigNumber consumers before long receivers, refunding what they leave, and the
 * BigNumber buffer calls. The storage test covers how often GUI packets carry a full state.
 * handler builds a bare handler of a type and limit. Receiver is a side that accepts less than it
 * reported, which exercises refunds.
 */
package sonar.fluxnetworks.common.device;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.FluxConfig;
import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryBlocks;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UltimateFluxConnectorHandlerTest {

    @AfterEach
    void clearModLimits() {
        // modTransferLimits is static, so a limit set in one test would leak into the next without
        // this.
        FluxConfig.modTransferLimits.clear();
    }

    private static UltimateFluxConnectorHandler handler(FluxDeviceType type, long limit) {
        UltimateFluxConnectorHandler handler = new UltimateFluxConnectorHandler(0);
        handler.setDeviceType(type);
        handler.setLimit(limit);
        return handler;
    }

    @Test
    void plugReceivesWithinTheCycleLimitAndTheTargetsLimit() {
        UltimateFluxConnectorHandler plug = handler(FluxDeviceType.PLUG, 1000L);
        // Starting a cycle resets how much may still be received in it.
        plug.onCycleStart();
        assertEquals(600L, plug.receive(600L, Direction.UP, false, Long.MAX_VALUE));
        // Simulation reports the 400 left out of 1000 without using it, so the real call after it
        // gets 400 too.
        assertEquals(400L, plug.receive(600L, Direction.UP, true, Long.MAX_VALUE));
        assertEquals(400L, plug.receive(600L, Direction.UP, false, Long.MAX_VALUE));
        assertEquals(0L, plug.receive(1L, Direction.UP, false, Long.MAX_VALUE));
        plug.onCycleEnd();
        // mChange and the buffer both show the full 1000 taken over the cycle.
        assertEquals(1000L, plug.mChange);
        assertEquals(1000L, plug.getBuffer());

        plug.onCycleStart();
        // The buffer already holds 1000, and a fourth argument of 1000 leaves nothing to accept.
        assertEquals(0L, plug.receive(10L, Direction.UP, false, 1000L));
        // Wrapping an Ultimate Flux Storage block entity on NORTH makes the per-mod limit under
        // "UltimateFluxStorage" apply to that side, capping 600 at 250.
        plug.mTransfers[Direction.NORTH.get3DDataValue()] = new SideTransfer(RegistryBlockEntityTypes.ULTIMATE_FLUX_STORAGE.get()
                .create(new BlockPos(0, 0, 0), RegistryBlocks.ULTIMATE_FLUX_STORAGE.get().defaultBlockState()), null, null);
        FluxConfig.modTransferLimits.put("UltimateFluxStorage", 250L);
        assertEquals(250L, plug.receive(600L, Direction.NORTH, false, Long.MAX_VALUE));

        FluxConfig.modTransferLimits.put("UltimateFluxStorage", -2L);
        plug.setDisableLimit(true);
        // With the mod limit at -2 and the handler's limit disabled, the whole 5,000,000 passes,
        // far over the 1000 limit.
        assertEquals(5_000_000L, plug.receive(5_000_000L, Direction.NORTH, false, Long.MAX_VALUE));
        plug.onCycleStart();
        // With the limit disabled, an offer of Long.MAX_VALUE on UP, which has no wrapped block
        // entity, is capped at FluxConfig.defaultTransferLimit.
        assertEquals(FluxConfig.defaultTransferLimit, plug.receive(Long.MAX_VALUE, Direction.UP, false, Long.MAX_VALUE));
        assertEquals(0L, handler(FluxDeviceType.POINT, 1000L).receive(10L, Direction.UP, false, Long.MAX_VALUE));
    }

    @Test
    void pointFeedsBigNumberConsumersThenLongReceiversWithinTheLimitAndRefunds() {
        UltimateFluxConnectorHandler point = handler(FluxDeviceType.POINT, 1000L);
        Receiver consumer = new Receiver(400L, 50L);
        Receiver receiver = new Receiver(10_000L, 100L);
        // Side 0 is a BigNumber consumer (third argument) and side 1 a long receiver (second
        // argument).
        point.mTransfers[0] = new SideTransfer(null, null, consumer);
        point.mTransfers[1] = new SideTransfer(null, receiver, null);
        // The request counts the consumer's 400 but not the long receiver's 10,000. A plug
        // requests nothing.
        assertEquals(400L, point.getBufferContainerRequestLong());
        assertEquals(0L, handler(FluxDeviceType.PLUG, 1000L).getBufferContainerRequestLong());

        point.addToBuffer(5000L);
        point.onCycleStart();
        assertEquals(1000L, point.getRequest());
        point.onCycleEnd();
        // Trace: the limit is 1000. The consumer says 400 but takes 350, so 650 goes on to the
        // receiver, which takes 550 after its shortfall of 100. The 900 sent leaves 5000 - 900 =
        // 4100.
        assertEquals(350L, consumer.mReceived);
        assertEquals(550L, receiver.mReceived);
        assertEquals(4100L, point.getBuffer());
        assertEquals(-900L, point.mChange);
        // Draining returns the 350 that went to BigNumber consumers and clears it, so a second
        // drain gives 0.
        assertEquals(350L, point.drainExternalOutputContainer().getEnergyStoredLong());
        assertEquals(0L, point.drainExternalOutputContainer().getEnergyStoredLong());

        // 4100 - 600 leaves 3500, and adding 7 makes 3507.
        assertEquals(600L, point.removeFromBufferContainer(BigNumber.valueOf(600L)).getEnergyStoredLong());
        point.addToBufferContainer(BigNumber.valueOf(7L));
        assertEquals(3507L, point.getBufferContainer().getEnergyStoredLong());
    }

    @Test
    void guiPacketsCarryAFullSnapshotOnRequestOrAfter200SyncsWithAChangedState() {
        UltimateFluxConnectorHandler server = new FluxStorageHandler.Ultimate();
        UltimateFluxConnectorHandler client = new FluxStorageHandler.Ultimate();
        server.addToBuffer(77L);
        // The first sync carries the full state.
        sync(server, client);
        assertEquals(77L, client.getBuffer());
        server.addToBuffer(1L);
        // After a change, 200 more syncs still leave the client at 77. Only the 201st brings 78.
        for (int sync = 0; sync < 200; sync++) {
            sync(server, client);
        }
        assertEquals(77L, client.getBuffer());
        sync(server, client);
        assertEquals(78L, client.getBuffer());
        server.addToBuffer(1L);
        // Asking for a full snapshot makes the very next packet carry the change.
        server.requestFullGuiSnapshot();
        sync(server, client);
        assertEquals(79L, client.getBuffer());
    }

    private static void sync(UltimateFluxConnectorHandler server, UltimateFluxConnectorHandler client) {
        // Each sync uses a new buffer and packet type -1 on both sides.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        server.writePacketBuffer(buf, (byte) -1);
        client.readPacketBuffer(buf, (byte) -1);
    }

    /** Takes up to its capacity, but on a real transfer a shortfall less than it said. */
    private static final class Receiver implements IFNEnergyStorage, IBigNumberEnergyStorage {

        private final long mCapacity;
        private final long mShortfall;
        private long mReceived;

        private Receiver(long capacity, long shortfall) {
            mCapacity = capacity;
            mShortfall = shortfall;
        }

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            // A simulation reports the room left, up to capacity. A real call takes the shortfall
            // off, floored at 0. Example: capacity 400 and an offer of 1000 give 400 simulated but
            // 350 taken.
            long accepted = Math.min(maxReceive, mCapacity - mReceived);
            if (!simulate) {
                accepted = Math.max(0L, accepted - mShortfall);
                mReceived += accepted;
            }
            return accepted;
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            // Goes through the long path, which is enough for the small amounts in this test.
            return BigNumber.valueOf(receiveEnergyL(maximum.getEnergyStoredLong(), simulate));
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            return 0L;
        }

        @Override
        public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
            return new BigNumber(0L);
        }

        @Override
        public long getEnergyStoredL() {
            return mReceived;
        }

        @Override
        public BigNumber getEnergyStored() {
            return BigNumber.valueOf(mReceived);
        }

        @Override
        public long getMaxEnergyStoredL() {
            return mCapacity;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }
}
