/*
 * Checks that the mod class carries the mod id "fluxnetworks_ultimate_addon" and that constructing
 * it by reflection, as the mod loader does, prints a loaded message to standard error. System.err
 * is swapped out for the construction and put back in the finally block.
 */
package dev.tortevio.fluxnetworksultimateaddon;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.neoforged.fml.common.Mod;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FluxNetworksUltimateAddonTest {

    @Test
    void modLoaderConstructsTheModWhichLogsThatItLoaded() throws ReflectiveOperationException {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The print stream flushes on each write, so the message is in the buffer as soon as the
        // constructor returns.
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals("fluxnetworks_ultimate_addon", FluxNetworksUltimateAddon.class.getAnnotation(Mod.class).value());
            FluxNetworksUltimateAddon.class.getDeclaredConstructor().newInstance();
        } finally {
            System.setErr(err);
        }
        // The check runs after System.err is restored, and the captured text is the failure
        // message so a mismatch shows what was printed.
        assertTrue(log.toString().contains("Flux Networks Ultimate Addon loaded for Flux Networks 8.0.0"), log.toString());
    }
}
