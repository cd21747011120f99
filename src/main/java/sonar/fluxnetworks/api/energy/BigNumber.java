/*
 * Keeps an exact non-negative amount split into four base-10^300 tiers of 64-bit words. Every
 * arithmetic method turns the whole amount into a BigInteger through toBigInteger, computes the
 * result, and writes it back through setBigInteger, which rebuilds the tiers and their non-zero
 * counts. isEmpty reads only those counts, so they must stay in step with the tier arrays. The
 * state level is a separate AbsoluteInteger that setBigInteger leaves as it is.
 */
package sonar.fluxnetworks.api.energy;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A mutable, exact, non-negative amount of energy of any size, kept in tiers of T = 10^300:
 * {@code digits + T * (maxCounter + T * (maxPlus1 + T * maxPlus2))}, each tier a whole number in
 * little-endian 64-bit words. {@code BigNumberStateCodec} reads and writes these fields by reflection.
 */
public class BigNumber implements Comparable<BigNumber> {

    /**
     * T = 10^300, the base of the tiers; UltimateEnergyStorage also uses it as its infinity
     * threshold.
     */
    public static final BigInteger THRESHOLD_1E300_BI = BigInteger.TEN.pow(300);
    /**
     * 2^64 − 1, used to read a word as unsigned, so that -1L counts as 18446744073709551615.
     */
    private static final BigInteger WORD_MASK = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    // Fields of the state format, kept as read: they take no part in the arithmetic.
    private BigDecimal coefficient = BigDecimal.ZERO;
    private long[] m = new long[0];
    private long[] K = new long[0];
    private long digestHigh;
    private long digestLow;
    private boolean digestDirty;
    private int mNonZeroCount;
    private int kNonZeroCount;

    /**
     * Tier layout from setBigInteger: digits = e mod T, maxCounter = (e / T) mod T, maxPlus1 = (e
     * / T²) mod T, and maxPlus2 = e / T³ with no upper bound.
     */
    private long[] digits = new long[0];
    private long[] maxCounter = new long[0];
    private long[] maxPlus1 = new long[0];
    private long[] maxPlus2 = new long[0];
    /**
     * Number of non-zero words in each tier; a tier holding zero has no words and a count of 0.
     */
    private int digitsNonZeroCount;
    private int maxCounterNonZeroCount;
    private int maxPlus1NonZeroCount;
    private int maxPlus2NonZeroCount;
    /** The state level. */
    private AbsoluteInteger energyLevel = new AbsoluteInteger();

    public BigNumber(long energy) {
        // A negative start is clamped, so new BigNumber(-5) holds 0.
        setBigInteger(BigInteger.valueOf(Math.max(0L, energy)));
    }

    public static BigNumber valueOf(long energy) {
        return new BigNumber(energy);
    }

    public BigNumber deepCopy() {
        // Starts from zero and then overwrites every field; coefficient is an immutable
        // BigDecimal, so the copy shares it.
        BigNumber copy = new BigNumber(0L);
        copy.coefficient = coefficient;
        copy.m = m.clone();
        copy.K = K.clone();
        copy.digestHigh = digestHigh;
        copy.digestLow = digestLow;
        copy.digestDirty = digestDirty;
        copy.mNonZeroCount = mNonZeroCount;
        copy.kNonZeroCount = kNonZeroCount;
        copy.digits = digits.clone();
        copy.maxCounter = maxCounter.clone();
        copy.maxPlus1 = maxPlus1.clone();
        copy.maxPlus2 = maxPlus2.clone();
        copy.digitsNonZeroCount = digitsNonZeroCount;
        copy.maxCounterNonZeroCount = maxCounterNonZeroCount;
        copy.maxPlus1NonZeroCount = maxPlus1NonZeroCount;
        copy.maxPlus2NonZeroCount = maxPlus2NonZeroCount;
        copy.energyLevel = energyLevel.copy();
        return copy;
    }

    public int signum() {
        return isEmpty() ? 0 : 1;
    }

    public boolean isEmpty() {
        // Relies on setBigInteger and deepCopy keeping the counts in step with the arrays.
        return digitsNonZeroCount == 0 && maxCounterNonZeroCount == 0
                && maxPlus1NonZeroCount == 0 && maxPlus2NonZeroCount == 0;
    }

    /** The amount, saturated at {@link Long#MAX_VALUE}. */
    public long getEnergyStoredLong() {
        BigInteger energy = toBigInteger();
        // bitLength below 64 means the value fits in a long; 2^63 has bitLength 64 and so gives
        // Long.MAX_VALUE.
        return energy.bitLength() < Long.SIZE ? energy.longValue() : Long.MAX_VALUE;
    }

    public void addEnergy(long energy) {
        // Zero or a negative amount leaves the number unchanged.
        if (energy > 0L) {
            setBigInteger(toBigInteger().add(BigInteger.valueOf(energy)));
        }
    }

    public void addEnergy(BigNumber energy) {
        setBigInteger(toBigInteger().add(energy.toBigInteger()));
    }

    /** Subtracts at most the whole amount: the result is never below zero. */
    public void subtract(BigNumber energy) {
        // A negative difference is clamped to zero by setBigInteger, so 5 minus 8 leaves 0.
        setBigInteger(toBigInteger().subtract(energy.toBigInteger()));
    }

    /** A new number, the smaller of this and the maximum. */
    public BigNumber quote(BigNumber maximum) {
        BigNumber quote = new BigNumber(0L);
        // Reads this number but does not change it.
        quote.setBigInteger(toBigInteger().min(maximum.toBigInteger()));
        return quote;
    }

    @Override
    public int compareTo(BigNumber other) {
        return toBigInteger().compareTo(other.toBigInteger());
    }

    public BigInteger toBigInteger() {
        // Horner's scheme, ((maxPlus2·T + maxPlus1)·T + maxCounter)·T + digits; for example,
        // maxCounter = 1 with the other tiers at zero gives 10^300.
        BigInteger energy = toBigInteger(maxPlus2);
        energy = energy.multiply(THRESHOLD_1E300_BI).add(toBigInteger(maxPlus1));
        energy = energy.multiply(THRESHOLD_1E300_BI).add(toBigInteger(maxCounter));
        return energy.multiply(THRESHOLD_1E300_BI).add(toBigInteger(digits));
    }

    /** The amount becomes exactly the given one, or zero for a negative one; the state level is kept. */
    public void setBigInteger(BigInteger energy) {
        // Peels off one tier per division: 10^305 leaves digits empty and maxCounter = 100000.
        BigInteger[] tier = energy.max(BigInteger.ZERO).divideAndRemainder(THRESHOLD_1E300_BI);
        digits = toWords(tier[1]);
        tier = tier[0].divideAndRemainder(THRESHOLD_1E300_BI);
        maxCounter = toWords(tier[1]);
        tier = tier[0].divideAndRemainder(THRESHOLD_1E300_BI);
        maxPlus1 = toWords(tier[1]);
        // The remaining quotient goes into the top tier whole, whatever its size.
        maxPlus2 = toWords(tier[0]);
        digitsNonZeroCount = countNonZero(digits);
        maxCounterNonZeroCount = countNonZero(maxCounter);
        maxPlus1NonZeroCount = countNonZero(maxPlus1);
        maxPlus2NonZeroCount = countNonZero(maxPlus2);
    }

    public int getEnergyLevel() {
        // longValue already saturates at Long.MAX_VALUE; the result is then capped again at
        // Integer.MAX_VALUE.
        return (int) Math.min(energyLevel.longValue(), Integer.MAX_VALUE);
    }

    public void setEnergyLevel(int level) {
        // A negative level is stored as 0.
        energyLevel = new AbsoluteInteger(Math.max(0, level));
    }

    @Override
    public String toString() {
        return toBigInteger().toString();
    }

    private static BigInteger toBigInteger(long[] words) {
        BigInteger value = BigInteger.ZERO;
        for (int index = words.length - 1; index >= 0; index--) {
            // Words are little-endian, so the loop starts at the highest index and shifts each
            // masked, unsigned word in below the previous ones.
            value = value.shiftLeft(Long.SIZE).or(BigInteger.valueOf(words[index]).and(WORD_MASK));
        }
        return value;
    }

    private static long[] toWords(BigInteger value) {
        // Word count is ceil(bitLength / 64): zero gives no words and 2^64 (bitLength 65) gives 2.
        long[] words = new long[(value.bitLength() + Long.SIZE - 1) / Long.SIZE];
        for (int index = 0; index < words.length; index++) {
            // longValue keeps the low 64 bits, so a word may be negative as a long; toBigInteger
            // masks it back.
            words[index] = value.shiftRight(index * Long.SIZE).longValue();
        }
        return words;
    }

    private static int countNonZero(long[] words) {
        int count = 0;
        for (long word : words) {
            if (word != 0L) {
                count++;
            }
        }
        return count;
    }
}
