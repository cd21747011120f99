// Stand-in for Flux Networks 8.0.0's connector transfer handler: its sides, change, limits, tags and
// packets. The network's transfer algorithm, which calls the cycle members, is not rebuilt.
package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public abstract class FluxConnectorHandler {

    /** By 3D data value of the side. */
    protected final SideTransfer[] mTransfers = new SideTransfer[6];
    protected long mChange;
    private long mLimit;
    private boolean mDisableLimit;
    /** Totals of external input and output, for the network's statistics, whose reading is not rebuilt. */
    protected long mExternalInput;
    protected long mExternalOutput;

    public long getLimit() {
        return mLimit;
    }

    public void setLimit(long limit) {
        mLimit = limit;
    }

    public boolean getDisableLimit() {
        return mDisableLimit;
    }

    public void setDisableLimit(boolean disableLimit) {
        mDisableLimit = disableLimit;
    }

    public abstract long getBuffer();

    public abstract long getRequest();

    public abstract void onCycleStart();

    public abstract void onCycleEnd();

    public abstract void addToBuffer(long energy);

    public abstract long removeFromBuffer(long energy);

    protected boolean supportsBigNumberTransfers() {
        return false;
    }

    protected void recordExternalInput(long energy) {
        mExternalInput += energy;
    }

    protected void recordExternalOutput(long energy) {
        mExternalOutput += energy;
    }

    public void writeCustomTag(@Nonnull CompoundTag tag, byte type) {
        tag.putLong("limit", mLimit);
        tag.putBoolean("disableLimit", mDisableLimit);
        tag.putLong("change", mChange);
    }

    public void readCustomTag(@Nonnull CompoundTag tag, byte type) {
        if (tag.contains("limit")) {
            mLimit = tag.getLong("limit");
            mDisableLimit = tag.getBoolean("disableLimit");
            mChange = tag.getLong("change");
        }
    }

    public void writePacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
        buf.writeLong(mChange);
    }

    public void readPacketBuffer(@Nonnull FriendlyByteBuf buf, byte type) {
        mChange = buf.readLong();
    }
}
