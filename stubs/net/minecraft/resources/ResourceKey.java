// Stand-in for Minecraft 1.21.1's ResourceKey: a typed key, compared by identity.
package net.minecraft.resources;

public final class ResourceKey<T> {

    private final ResourceLocation mLocation;

    private ResourceKey(ResourceLocation location) {
        mLocation = location;
    }

    public static <T> ResourceKey<T> create(ResourceLocation location) {
        return new ResourceKey<>(location);
    }

    public ResourceLocation location() {
        return mLocation;
    }
}
