/*
 * Tests the exact-state codec of UltimateFluxStorageHandler, from round trip to malformed bytes,
 * and reading the older magnitude bytes. It also tests BigNumber arithmetic across tiers of
 * THRESHOLD_1E300_BI and how UltimateEnergyStorage swallows insertions after passing T squared.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.UltimateEnergyStorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UltimateFluxStorageHandlerTest {

    private static final BigInteger T = BigNumber.THRESHOLD_1E300_BI;

    private static BigNumber big(BigInteger value) {
        BigNumber number = new BigNumber(0L);
        number.setBigInteger(value);
        return number;
    }

    @Test
    void codecCarriesTheExactStateAndRefusesMalformedInput() {
        // 3T² + T + 2^128 uses several tiers at once, so each must survive the round trip.
        BigInteger amount = T.pow(2).multiply(BigInteger.valueOf(3)).add(T).add(BigInteger.ONE.shiftLeft(128));
        UltimateFluxStorageHandler handler = new UltimateFluxStorageHandler(amount);
        // The state level is carried along with the amount.
        handler.setStateLevel(7);
        UltimateFluxStorageHandler copy = new UltimateFluxStorageHandler();
        copy.restoreEncodedState(handler.snapshotEncodedState());
        assertEquals(amount, copy.getStoredEnergyBigInteger());
        assertEquals(7, copy.getStateLevel());

        byte[] encoded = new UltimateFluxStorageHandler(BigInteger.ONE.shiftLeft(128)).snapshotEncodedState();
        byte[] wrongMagic = encoded.clone();
        // Flipping one bit of the first byte must fail with the message on the exception itself.
        wrongMagic[0] ^= 1;
        assertEquals("Invalid compact BigNumber state",
                assertThrows(IllegalArgumentException.class, () -> copy.restoreEncodedState(wrongMagic)).getMessage());
        byte[] trailing = Arrays.copyOf(encoded, encoded.length + 1);
        // Trailing data and bad sparse entries fail with their message on the cause, not on the
        // thrown exception.
        assertEquals("Trailing compact BigNumber data",
                assertThrows(IllegalArgumentException.class, () -> copy.restoreEncodedState(trailing)).getCause().getMessage());
        // digits = 2^128 is the sparse words {0, 0, 1}; its one entry's index follows the 41 bytes before it
        byte[] badIndex = encoded.clone();
        // An index of 3 falls outside the three words {0, 0, 1}.
        badIndex[44] = 3;
        assertEquals("Invalid sparse compact array entry",
                assertThrows(IllegalArgumentException.class, () -> copy.restoreEncodedState(badIndex)).getCause().getMessage());
        // The failed restores leave the copy's earlier amount in place.
        assertEquals(amount, copy.getStoredEnergyBigInteger());
    }

    @Test
    void legacyPersistentBytesAreTheAmountsMagnitude() {
        // T(T - 1) is positive, so its toByteArray reads back as the same magnitude.
        BigInteger amount = T.multiply(T.subtract(BigInteger.ONE));
        CompoundTag tag = new CompoundTag();
        tag.putByteArray(UltimateFluxStorageHandler.PERSISTENT_STATE_KEY, amount.toByteArray());
        tag.putLong("swallowedCount", 3L);
        UltimateFluxStorageHandler handler = new UltimateFluxStorageHandler();
        handler.readCustomTag(tag);
        assertEquals(amount, handler.getStoredEnergyBigInteger());
        // The swallowed count is read from the older tag as well.
        assertEquals(3L, handler.getEnergyStorage().getSwallowedCount());
    }

    @Test
    void bigNumberArithmeticCarriesAcrossTiersAndNeverGoesBelowZero() {
        BigNumber number = big(T.subtract(BigInteger.ONE));
        // T - 1 + 1 carries into the next tier, giving exactly T.
        number.addEnergy(1L);
        assertEquals(T, number.toBigInteger());
        number = big(T.pow(2).subtract(BigInteger.ONE));
        number.addEnergy(BigNumber.valueOf(2L));
        assertEquals(T.pow(2).add(BigInteger.ONE), number.toBigInteger());
        // T² + 1 does not fit a long, so the long view saturates.
        assertEquals(Long.MAX_VALUE, number.getEnergyStoredLong());

        number.subtract(BigNumber.valueOf(2L));
        assertEquals(T.pow(2).subtract(BigInteger.ONE), number.toBigInteger());
        // Quoting T against T² - 1 gives T here, not the larger number.
        BigNumber quote = number.quote(big(T));
        assertEquals(T, quote.toBigInteger());
        // Taking T³ from T stops at zero instead of going negative.
        quote.subtract(big(T.pow(3)));
        assertTrue(quote.isEmpty());
        assertEquals(0, quote.signum());
        assertTrue(number.compareTo(big(T)) > 0);
    }

    @Test
    void storageSwallowsInsertionsOnceUncountable() {
        UltimateEnergyStorage storage = new UltimateEnergyStorage(T.pow(2).subtract(BigInteger.ONE));
        // T² - 1 counts as infinite but not yet uncountable.
        assertTrue(storage.isInfinite());
        assertFalse(storage.isUncountable());
        storage.addEnergy(BigNumber.valueOf(5L));
        // The first 5 still lands, giving T² + 4. The second is swallowed and only counted.
        assertEquals(T.pow(2).add(BigInteger.valueOf(4L)), storage.getEnergy());
        storage.addEnergy(BigNumber.valueOf(5L));
        assertEquals(T.pow(2).add(BigInteger.valueOf(4L)), storage.getEnergy());
        assertEquals(1L, storage.getSwallowedCount());
        assertTrue(storage.getExactEnergy().isEmpty());
        // Once swallowing starts, the exact part is empty and the display and final overflow count
        // show T. The long overflow count saturates.
        assertEquals(T, storage.getDisplayEnergy());
        assertEquals(T, storage.getFinalOverflowCount());
        assertEquals(Long.MAX_VALUE, storage.getOverflowCount());
    }
}
