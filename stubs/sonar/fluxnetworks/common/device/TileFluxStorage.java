// Stand-in for Flux Networks 8.0.0's storage block entity: its transfer handler and network, the first
// tick, custom tags handed to the handler, and the display stack.
package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.common.connection.FluxNetwork;

public abstract class TileFluxStorage extends BlockEntity {

    private final FluxConnectorHandler mHandler;
    private FluxNetwork mNetwork = new FluxNetwork(-1, 0);
    private boolean mFirstTickDone;

    protected TileFluxStorage(BlockEntityType<?> type, BlockPos pos, BlockState state, FluxConnectorHandler handler) {
        super(type, pos, state);
        mHandler = handler;
    }

    public FluxConnectorHandler getTransferHandler() {
        return mHandler;
    }

    public FluxNetwork getNetwork() {
        return mNetwork;
    }

    public void connect(FluxNetwork network) {
        mNetwork = network;
    }

    /** Called by the level each tick. */
    public void tick() {
        if (!mFirstTickDone) {
            mFirstTickDone = true;
            onFirstTick();
        }
    }

    protected void onFirstTick() {
    }

    public void writeCustomTag(@Nonnull CompoundTag tag, byte type) {
        mHandler.writeCustomTag(tag, type);
    }

    public void readCustomTag(@Nonnull CompoundTag tag, byte type) {
        mHandler.readCustomTag(tag, type);
    }

    @Nonnull
    public abstract ItemStack getDisplayStack();

    /** Sending the change to clients is the game's part, not rebuilt here. */
    protected void markEnergyChanged() {
    }
}
