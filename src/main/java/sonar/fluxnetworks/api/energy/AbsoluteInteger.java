package sonar.fluxnetworks.api.energy;

/**
 * A non-negative whole number in layers of at most 65,536 little-endian 64-bit words.
 * {@code BigNumberStateCodec} reads and writes these fields by reflection.
 */
public final class AbsoluteInteger {

    private long[][] layers = new long[0][];
    private int[] nonZeroCounts = new int[0];
    /** Layer times 65,536 plus the index of the highest non-zero word, -1 for zero. */
    private int highestPosition = -1;

    public AbsoluteInteger() {
    }

    public AbsoluteInteger(long value) {
        if (value != 0L) {
            layers = new long[][]{{value}};
            nonZeroCounts = new int[]{1};
            highestPosition = 0;
        }
    }

    /** The value, saturated at {@link Long#MAX_VALUE}. */
    public long longValue() {
        if (highestPosition < 0) {
            return 0L;
        }
        long lowest = layers[0][0];
        return highestPosition > 0 || lowest < 0L ? Long.MAX_VALUE : lowest;
    }

    public AbsoluteInteger copy() {
        AbsoluteInteger copy = new AbsoluteInteger();
        copy.layers = new long[layers.length][];
        for (int index = 0; index < layers.length; index++) {
            copy.layers[index] = layers[index] == null ? null : layers[index].clone();
        }
        copy.nonZeroCounts = nonZeroCounts.clone();
        copy.highestPosition = highestPosition;
        return copy;
    }
}
