// Stand-in for Flux Networks 8.0.0's config: the transfer limits, with their defaults.
package sonar.fluxnetworks;

import java.util.HashMap;
import java.util.Map;

public class FluxConfig {

    /** Per-cycle transfer limit of a new device. */
    public static long defaultLimit = 800_000L;
    /** Transfer limit towards a target that {@link #modTransferLimits} does not name. */
    public static long defaultTransferLimit = 800_000L;
    /** Transfer limit by a part of the target's class name; -2 means none. */
    public static Map<String, Long> modTransferLimits = new HashMap<>();
}
