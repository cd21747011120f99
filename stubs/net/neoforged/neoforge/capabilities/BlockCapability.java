// Stand-in for NeoForge's BlockCapability: a capability key, compared by identity.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class BlockCapability<T, C> {

    private final ResourceLocation mName;

    private BlockCapability(ResourceLocation name) {
        mName = name;
    }

    /**
     * New key per call; NeoForge reuses one per name.
     */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>(name);
    }

    @Override
    public String toString() {
        return mName.toString();
    }
}
