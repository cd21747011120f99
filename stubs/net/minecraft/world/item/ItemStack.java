// Stand-in for Minecraft 1.21.1's ItemStack: an item and its components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {

    private final Item mItem;
    private final Map<DataComponentType<?>, Object> mComponents = new HashMap<>();

    public ItemStack(Item item) {
        mItem = item;
    }

    public Item getItem() {
        return mItem;
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(mItem);
        copy.mComponents.putAll(mComponents);
        return copy;
    }

    /**
     * Unlike the game's ItemStack.set, which returns the previous value, this stub returns
     * nothing.
     */
    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        mComponents.put(type, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) mComponents.get(type);
    }
}
