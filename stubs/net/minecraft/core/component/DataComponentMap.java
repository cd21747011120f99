// Stand-in for Minecraft 1.21.1's DataComponentMap: an immutable map of components.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public final class DataComponentMap {

    private final Map<DataComponentType<?>, Object> mComponents;

    private DataComponentMap(Map<DataComponentType<?>, Object> components) {
        mComponents = components;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) mComponents.get(type);
    }

    public static final class Builder {

        private final Map<DataComponentType<?>, Object> mComponents = new HashMap<>();

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            // A null value is kept as an entry here, where Minecraft's builder removes that type
            // instead.
            mComponents.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(new HashMap<>(mComponents));
        }
    }
}
