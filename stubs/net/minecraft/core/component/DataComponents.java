// Stand-in for Minecraft 1.21.1's DataComponents: the vanilla component used here.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {

    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>();

    private DataComponents() {
    }
}
