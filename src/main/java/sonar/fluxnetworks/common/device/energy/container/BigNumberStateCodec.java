/*
 * Writes a BigNumber's private state to a byte array and restores it, reading and setting its
 * fields and those of its AbsoluteInteger energy level by reflection. Each buffer starts with a
 * four-byte marker and a version byte; encode always writes the uncompressed version, while
 * decodeInto also accepts a deflate-compressed one. Long arrays are stored dense or sparse,
 * whichever is smaller. Before allocating, the reader checks each length and count against fixed
 * caps, a shared ReadBudget of total longs and a byte bound on the stream. Non-zero counts,
 * highestPosition and the digest are rebuilt on decode, not stored.
 */
package sonar.fluxnetworks.common.device.energy.container;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.zip.InflaterInputStream;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;
import sonar.fluxnetworks.api.energy.BigNumber;

public final class BigNumberStateCodec {

    /**
     * Header: this int, big-endian, then one version byte; isEncoded looks only at these five
     * bytes.
     */
    private static final int MAGIC = 0x55465342;
    private static final int COMPRESSED_VERSION = 1;
    private static final int RAW_VERSION = 2;
    /**
     * MAX_ENCODED_BYTES bounds the buffer itself and MAX_INFLATED_BYTES the payload bytes read
     * after any decompression. The array and layer caps bound each declared length.
     * MAX_TOTAL_LONGS bounds the sum of all array lengths in one decode, that is 8 × 8,388,608
     * bytes, or 64 MiB of longs.
     */
    private static final int MAX_ENCODED_BYTES = 32 * 1024 * 1024;
    private static final long MAX_INFLATED_BYTES = 96L * 1024L * 1024L;
    private static final int MAX_BIG_ARRAY_LENGTH = 1 << 20;
    private static final int MAX_ABSOLUTE_LAYERS = 32_768;
    private static final int MAX_ABSOLUTE_LAYER_LENGTH = 1 << 16;
    private static final long MAX_TOTAL_LONGS = 8_388_608L;
    private static final int MAX_BIG_INTEGER_BYTES = 4 * 1024 * 1024;

    /**
     * Resolved once when the class loads, so a missing or inaccessible field fails class
     * initialization and later calls need no checks.
     */
    private static final Field COEFFICIENT = field(BigNumber.class, "coefficient");
    private static final Field M = field(BigNumber.class, "m");
    private static final Field K = field(BigNumber.class, "K");
    private static final Field DIGITS = field(BigNumber.class, "digits");
    private static final Field MAX_COUNTER = field(BigNumber.class, "maxCounter");
    private static final Field MAX_PLUS_1 = field(BigNumber.class, "maxPlus1");
    private static final Field MAX_PLUS_2 = field(BigNumber.class, "maxPlus2");
    private static final Field ENERGY_LEVEL = field(BigNumber.class, "energyLevel");
    private static final Field M_NON_ZERO = field(BigNumber.class, "mNonZeroCount");
    private static final Field K_NON_ZERO = field(BigNumber.class, "kNonZeroCount");
    private static final Field DIGITS_NON_ZERO = field(BigNumber.class, "digitsNonZeroCount");
    private static final Field MAX_COUNTER_NON_ZERO = field(BigNumber.class, "maxCounterNonZeroCount");
    private static final Field MAX_PLUS_1_NON_ZERO = field(BigNumber.class, "maxPlus1NonZeroCount");
    private static final Field MAX_PLUS_2_NON_ZERO = field(BigNumber.class, "maxPlus2NonZeroCount");
    private static final Field DIGEST_HIGH = field(BigNumber.class, "digestHigh");
    private static final Field DIGEST_LOW = field(BigNumber.class, "digestLow");
    private static final Field DIGEST_DIRTY = field(BigNumber.class, "digestDirty");

    private static final Field ABSOLUTE_LAYERS = field(AbsoluteInteger.class, "layers");
    private static final Field ABSOLUTE_NON_ZERO_COUNTS = field(AbsoluteInteger.class, "nonZeroCounts");
    private static final Field ABSOLUTE_HIGHEST_POSITION = field(AbsoluteInteger.class, "highestPosition");

    private BigNumberStateCodec() {
    }

    /**
     * A header check only; a buffer that passes can still be rejected by decodeInto.
     */
    public static boolean isEncoded(byte[] bytes) {
        return bytes != null && bytes.length >= 5 && readInt(bytes, 0) == MAGIC
                && ((bytes[4] & 0xFF) == COMPRESSED_VERSION || (bytes[4] & 0xFF) == RAW_VERSION);
    }

    /**
     * Write order must match the read order in decodeInto: coefficient, the six long arrays in
     * this order, then the energy level. Non-zero counts and the digest are not written.
     */
    public static byte[] encode(BigNumber value) {
        if (value == null) {
            throw new IllegalArgumentException("BigNumber state cannot be null");
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(MAGIC);
            data.writeByte(RAW_VERSION);

            writeBigDecimal(data, (BigDecimal) COEFFICIENT.get(value));
            writeLongArray(data, (long[]) M.get(value));
            writeLongArray(data, (long[]) K.get(value));
            writeLongArray(data, (long[]) DIGITS.get(value));
            writeLongArray(data, (long[]) MAX_COUNTER.get(value));
            writeLongArray(data, (long[]) MAX_PLUS_1.get(value));
            writeLongArray(data, (long[]) MAX_PLUS_2.get(value));
            writeAbsoluteInteger(data, (AbsoluteInteger) ENERGY_LEVEL.get(value));
            data.close();

            // The size cap is checked after the whole buffer is built in memory.
            byte[] encoded = bytes.toByteArray();
            if (encoded.length > MAX_ENCODED_BYTES) {
                throw new IllegalArgumentException("Compact BigNumber state exceeds storage limit");
            }
            return encoded;
        } catch (ReflectiveOperationException | IOException exception) {
            // Reflection and stream failures, including the coefficient and layer limits thrown as
            // IOException, surface here as IllegalStateException.
            throw new IllegalStateException("Unable to encode compact BigNumber state", exception);
        }
    }

    /**
     * All bad input surfaces as IllegalArgumentException. Every value is read and checked before
     * the first field is set, so a parse failure leaves target unchanged.
     */
    public static void decodeInto(byte[] encoded, BigNumber target) {
        if (target == null) {
            throw new IllegalArgumentException("BigNumber target cannot be null");
        }
        if (!isEncoded(encoded) || encoded.length > MAX_ENCODED_BYTES) {
            throw new IllegalArgumentException("Invalid compact BigNumber state");
        }

        try {
            int version = encoded[4] & 0xFF;
            // The payload starts after the five header bytes; version 1 is inflated, version 2 is
            // read as is.
            InputStream payload = new ByteArrayInputStream(encoded, 5, encoded.length - 5);
            if (version == COMPRESSED_VERSION) {
                payload = new InflaterInputStream(payload);
            }
            // The bound wraps the inflater, so a small compressed buffer cannot expand past
            // MAX_INFLATED_BYTES of readable data.
            payload = new BoundedInputStream(payload, MAX_INFLATED_BYTES);
            DataInputStream data = new DataInputStream(payload);

            BigDecimal coefficient = readBigDecimal(data);
            // One budget covers all six arrays and every energy-level layer, so their combined
            // length is capped, not just each one.
            ReadBudget budget = new ReadBudget();
            long[] m = readLongArray(data, MAX_BIG_ARRAY_LENGTH, budget);
            long[] k = readLongArray(data, MAX_BIG_ARRAY_LENGTH, budget);
            long[] digits = readLongArray(data, MAX_BIG_ARRAY_LENGTH, budget);
            long[] maxCounter = readLongArray(data, MAX_BIG_ARRAY_LENGTH, budget);
            long[] maxPlus1 = readLongArray(data, MAX_BIG_ARRAY_LENGTH, budget);
            long[] maxPlus2 = readLongArray(data, MAX_BIG_ARRAY_LENGTH, budget);
            AbsoluteInteger energyLevel = readAbsoluteInteger(data, budget);
            // Any byte left after the energy level means the layout does not match, and the whole
            // buffer is rejected.
            if (data.read() != -1) {
                throw new IOException("Trailing compact BigNumber data");
            }
            data.close();

            COEFFICIENT.set(target, coefficient);
            M.set(target, m);
            K.set(target, k);
            DIGITS.set(target, digits);
            MAX_COUNTER.set(target, maxCounter);
            MAX_PLUS_1.set(target, maxPlus1);
            MAX_PLUS_2.set(target, maxPlus2);
            ENERGY_LEVEL.set(target, energyLevel);
            // Counts are recomputed from the decoded arrays rather than taken from the data.
            M_NON_ZERO.setInt(target, countNonZero(m));
            K_NON_ZERO.setInt(target, countNonZero(k));
            DIGITS_NON_ZERO.setInt(target, countNonZero(digits));
            MAX_COUNTER_NON_ZERO.setInt(target, countNonZero(maxCounter));
            MAX_PLUS_1_NON_ZERO.setInt(target, countNonZero(maxPlus1));
            MAX_PLUS_2_NON_ZERO.setInt(target, countNonZero(maxPlus2));
            // The digest is not stored; it is zeroed and flagged dirty instead.
            DIGEST_HIGH.setLong(target, 0L);
            DIGEST_LOW.setLong(target, 0L);
            DIGEST_DIRTY.setBoolean(target, true);
        } catch (ReflectiveOperationException | IOException exception) {
            throw new IllegalArgumentException("Unable to decode compact BigNumber state", exception);
        }
    }

    private static void writeBigDecimal(DataOutputStream data, BigDecimal value) throws IOException {
        // A null coefficient is stored as zero. BigInteger.toByteArray yields at least one byte,
        // which the reader's length > 0 check relies on.
        BigDecimal safe = value == null ? BigDecimal.ZERO : value;
        byte[] unscaled = safe.unscaledValue().toByteArray();
        if (unscaled.length > MAX_BIG_INTEGER_BYTES) {
            throw new IOException("BigNumber coefficient is too large");
        }
        data.writeInt(safe.scale());
        data.writeInt(unscaled.length);
        data.write(unscaled);
    }

    private static BigDecimal readBigDecimal(DataInputStream data) throws IOException {
        int scale = data.readInt();
        int length = data.readInt();
        // The length is checked before allocating, so a corrupt value cannot request a huge
        // buffer; the scale is taken as is.
        if (length <= 0 || length > MAX_BIG_INTEGER_BYTES) {
            throw new IOException("Invalid BigNumber coefficient length: " + length);
        }
        byte[] unscaled = new byte[length];
        data.readFully(unscaled);
        return new BigDecimal(new BigInteger(unscaled), scale);
    }

    private static void writeAbsoluteInteger(DataOutputStream data, AbsoluteInteger value)
            throws IOException, IllegalAccessException {
        // A null energy level or null layer table is written as zero layers, while a null layer
        // inside the table is kept as a -1 marker.
        AbsoluteInteger safe = value == null ? new AbsoluteInteger() : value;
        long[][] layers = (long[][]) ABSOLUTE_LAYERS.get(safe);
        if (layers == null) {
            layers = new long[0][];
        }
        if (layers.length > MAX_ABSOLUTE_LAYERS) {
            throw new IOException("Too many AbsoluteInteger layers: " + layers.length);
        }
        data.writeInt(layers.length);
        for (long[] layer : layers) {
            writeNullableLongArray(data, layer);
        }
    }

    private static AbsoluteInteger readAbsoluteInteger(DataInputStream data, ReadBudget budget)
            throws IOException, IllegalAccessException {
        int layerCount = data.readInt();
        // Same cap the writer enforces, checked before the layer arrays are allocated.
        if (layerCount < 0 || layerCount > MAX_ABSOLUTE_LAYERS) {
            throw new IOException("Invalid AbsoluteInteger layer count: " + layerCount);
        }

        long[][] layers = new long[layerCount][];
        int[] nonZeroCounts = new int[layerCount];
        // Stays -1 when every layer is null or all zero.
        int highestPosition = -1;
        for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
            long[] layer = readNullableLongArray(data, MAX_ABSOLUTE_LAYER_LENGTH, budget);
            layers[layerIndex] = layer;
            if (layer != null) {
                int count = countNonZero(layer);
                nonZeroCounts[layerIndex] = count;
                if (count != 0) {
                    // Layers go in increasing order and each is scanned from its top index down,
                    // so the last non-zero layer decides. Example: a non-zero value at index 5 of
                    // layer 2 gives 2 × 65536 + 5 = 131077.
                    for (int index = layer.length - 1; index >= 0; index--) {
                        if (layer[index] != 0L) {
                            highestPosition = layerIndex * MAX_ABSOLUTE_LAYER_LENGTH + index;
                            break;
                        }
                    }
                }
            }
        }

        AbsoluteInteger result = new AbsoluteInteger();
        ABSOLUTE_LAYERS.set(result, layers);
        ABSOLUTE_NON_ZERO_COUNTS.set(result, nonZeroCounts);
        ABSOLUTE_HIGHEST_POSITION.setInt(result, highestPosition);
        return result;
    }

    /**
     * A length of -1 stands for null; readNullableLongArray tests for it before the
     * negative-length check would reject it.
     */
    private static void writeNullableLongArray(DataOutputStream data, long[] values) throws IOException {
        if (values == null) {
            data.writeInt(-1);
            return;
        }
        writeLongArrayBody(data, values);
    }

    private static void writeLongArray(DataOutputStream data, long[] values) throws IOException {
        // Unlike the nullable variant, null is written as an empty array and reads back as one.
        writeLongArrayBody(data, values == null ? new long[0] : values);
    }

    private static void writeLongArrayBody(DataOutputStream data, long[] values) throws IOException {
        int nonZero = countNonZero(values);
        // Dense costs 8 bytes per slot and sparse costs 12 per non-zero value (int index plus long
        // value); dense wins when sparse would not be smaller. Example: length 10 with 2 non-zero
        // gives 24 < 80, so sparse; with 7 non-zero, 84 >= 80, so dense.
        boolean dense = nonZero * 12L >= (long) values.length * Long.BYTES;
        data.writeInt(values.length);
        data.writeInt(nonZero);
        data.writeBoolean(dense);
        if (dense) {
            for (long value : values) {
                data.writeLong(value);
            }
        } else {
            // Indices come out strictly increasing, which the reader requires.
            for (int index = 0; index < values.length; index++) {
                long value = values[index];
                if (value != 0L) {
                    data.writeInt(index);
                    data.writeLong(value);
                }
            }
        }
    }

    private static long[] readNullableLongArray(DataInputStream data, int maximumLength, ReadBudget budget)
            throws IOException {
        int length = data.readInt();
        if (length == -1) {
            return null;
        }
        return readLongArrayBody(data, length, maximumLength, budget);
    }

    private static long[] readLongArray(DataInputStream data, int maximumLength, ReadBudget budget)
            throws IOException {
        return readLongArrayBody(data, data.readInt(), maximumLength, budget);
    }

    private static long[] readLongArrayBody(DataInputStream data, int length, int maximumLength, ReadBudget budget)
            throws IOException {
        // Checked against the per-call cap and charged to the budget before the array is
        // allocated.
        if (length < 0 || length > maximumLength) {
            throw new IOException("Invalid compact array length: " + length);
        }
        budget.add(length);
        int nonZero = data.readInt();
        // A count above length is impossible, since each sparse entry needs a distinct slot.
        if (nonZero < 0 || nonZero > length) {
            throw new IOException("Invalid compact non-zero count: " + nonZero);
        }
        boolean dense = data.readBoolean();
        long[] values = new long[length];
        if (dense) {
            for (int index = 0; index < values.length; index++) {
                values[index] = data.readLong();
            }
            // A dense block must hold exactly the recorded number of non-zero values.
            if (countNonZero(values) != nonZero) {
                throw new IOException("Dense compact array count mismatch");
            }
        } else {
            int previous = -1;
            for (int entry = 0; entry < nonZero; entry++) {
                int index = data.readInt();
                long value = data.readLong();
                // Entries need strictly increasing in-range indices and non-zero values. This
                // rejects duplicates, so only the form writeLongArrayBody produces is accepted.
                if (index <= previous || index >= values.length || value == 0L) {
                    throw new IOException("Invalid sparse compact array entry");
                }
                values[index] = value;
                previous = index;
            }
        }
        return values;
    }

    /**
     * A null array counts as zero non-zero values.
     */
    private static int countNonZero(long[] values) {
        int count = 0;
        if (values != null) {
            for (long value : values) {
                if (value != 0L) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Big-endian, the order DataOutputStream.writeInt uses, so it reads the marker that encode
     * writes.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Runs from the static initializers. A missing field becomes ExceptionInInitializerError and a
     * refused trySetAccessible becomes IllegalStateException; either one stops the class from
     * loading.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            if (!field.trySetAccessible()) {
                throw new IllegalStateException("Cannot access " + owner.getName() + "." + name);
            }
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Keeps a running sum of declared array lengths for one decode and throws once it passes
     * MAX_TOTAL_LONGS.
     */
    private static final class ReadBudget {

        private long longs;

        private void add(int amount) throws IOException {
            this.longs += amount;
            if (this.longs > MAX_TOTAL_LONGS) {
                throw new IOException("Compact BigNumber state is too large");
            }
        }
    }

    /**
     * Counts the bytes actually returned and throws on any read attempted once remaining has
     * reached zero.
     */
    private static final class BoundedInputStream extends FilterInputStream {

        private long remaining;

        private BoundedInputStream(InputStream input, long maximumBytes) {
            super(input);
            this.remaining = maximumBytes;
        }

        @Override
        public int read() throws IOException {
            if (this.remaining <= 0L) {
                throw new IOException("Inflated compact state exceeds limit");
            }
            int value = super.read();
            if (value >= 0) {
                this.remaining--;
            }
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (this.remaining <= 0L) {
                throw new IOException("Inflated compact state exceeds limit");
            }
            // Clamps each bulk read to what is left, so a single call cannot go past the limit.
            int allowed = (int) Math.min(length, this.remaining);
            int read = super.read(bytes, offset, allowed);
            if (read > 0) {
                this.remaining -= read;
            }
            return read;
        }
    }
}
