// Stand-in for NeoForge's Capabilities: the FE energy capability of blocks.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Capabilities {

    private Capabilities() {
    }

    public static final class EnergyStorage {

        /**
         * NeoForge also defines entity and item energy capabilities, absent here.
         */
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK = BlockCapability.createSided(
                ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), IEnergyStorage.class);

        private EnergyStorage() {
        }
    }
}
