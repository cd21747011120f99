// Stand-in for Minecraft 1.21.1's DataComponentType: a key of an item or block entity component.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
