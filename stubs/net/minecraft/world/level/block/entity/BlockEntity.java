// Stand-in for Minecraft 1.21.1's BlockEntity with NeoForge's additions: its level and position, removal,
// chunk unload, capability invalidation, and the host's entry points for implicit components.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {

    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        worldPosition = pos;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
        invalidateCapabilities();
    }

    public void onChunkUnloaded() {
    }

    public void invalidateCapabilities() {
    }

    protected void applyImplicitComponents(DataComponentInput componentInput) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    /** Placing the block from an item: the item's components reach the new block entity. */
    public final void applyComponents(DataComponentMap components) {
        applyImplicitComponents(new DataComponentInput() {
            @Override
            public <T> T get(DataComponentType<T> type) {
                return components.get(type);
            }
        });
    }

    /** Breaking the block: the components that the dropped item carries. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder components = DataComponentMap.builder();
        collectImplicitComponents(components);
        return components.build();
    }

    public interface DataComponentInput {

        @Nullable
        <T> T get(DataComponentType<T> type);
    }
}
