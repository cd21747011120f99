/*
 * Registers the addon with the NeoForge mod loader under a fixed id and logs one line when the
 * loader constructs it.
 */
package dev.tortevio.fluxnetworksultimateaddon;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(FluxNetworksUltimateAddon.MOD_ID)
public final class FluxNetworksUltimateAddon {

    public static final String MOD_ID = "fluxnetworks_ultimate_addon";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader instantiates this class itself; construction only writes the load message.
     */
    public FluxNetworksUltimateAddon() {
        LOGGER.info("Flux Networks Ultimate Addon loaded for Flux Networks 8.0.0");
    }
}
