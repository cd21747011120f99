package sonar.fluxnetworks.common.device.energy.container;

import java.math.BigInteger;

import net.minecraft.network.FriendlyByteBuf;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Immutable snapshot of a container, held as {@link BigNumberStateCodec} bytes.
 */
public final class ContainerState {

    private final byte[] encoded;

    private ContainerState(byte[] encoded) {
        this.encoded = encoded;
    }

    public static ContainerState of(BigNumber container) {
        return new ContainerState(BigNumberStateCodec.encode(container));
    }

    /**
     * Reads a state saved by an older version: the amount as a big-endian unsigned magnitude.
     */
    public static ContainerState fromPersistentBytes(byte[] bytes) {
        BigNumber container = new BigNumber(0L);
        container.setBigInteger(new BigInteger(1, bytes));
        return of(container);
    }

    public void applyTo(BigNumber target) {
        BigNumberStateCodec.decodeInto(encoded, target);
    }

    public static void encodeEncodedBigNumber(FriendlyByteBuf buffer, byte[] encoded) {
        buffer.writeByteArray(encoded);
    }

    public static void decodeBigNumber(FriendlyByteBuf buffer, BigNumber target) {
        BigNumberStateCodec.decodeInto(buffer.readByteArray(), target);
    }
}
