// Stand-in for Minecraft 1.21.1's ResourceLocation: namespace:path.
package net.minecraft.resources;

public final class ResourceLocation {

    private final String mNamespace;
    private final String mPath;

    private ResourceLocation(String namespace, String path) {
        mNamespace = namespace;
        mPath = path;
    }

    /**
     * Unlike Minecraft, this stub accepts any characters.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return mNamespace + ":" + mPath;
    }
}
