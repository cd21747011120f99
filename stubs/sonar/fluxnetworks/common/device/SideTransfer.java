// Stand-in for Flux Networks 8.0.0's side transfer: a neighbour and the energy storage it exposes on that
// side, long or BigNumber, with the change on that side in the cycle.
package sonar.fluxnetworks.common.device;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public class SideTransfer {

    @Nullable
    private final BlockEntity mTarget;
    @Nullable
    private final IFNEnergyStorage mReceiver;
    @Nullable
    private final IBigNumberEnergyStorage mBigNumberReceiver;
    private long mChange;

    public SideTransfer(@Nullable BlockEntity target, @Nullable IFNEnergyStorage receiver,
                        @Nullable IBigNumberEnergyStorage bigNumberReceiver) {
        mTarget = target;
        mReceiver = receiver;
        mBigNumberReceiver = bigNumberReceiver;
    }

    public void onCycleStart() {
        mChange = 0L;
    }

    public long send(long amount, boolean simulate) {
        long sent = mReceiver == null ? 0L : mReceiver.receiveEnergyL(amount, simulate);
        if (!simulate) {
            mChange -= sent;
        }
        return sent;
    }

    public BigNumber send(BigNumber amount, boolean simulate) {
        BigNumber sent = mBigNumberReceiver == null ? new BigNumber(0L) : mBigNumberReceiver.receiveEnergy(amount, simulate);
        if (!simulate) {
            mChange -= sent.getEnergyStoredLong();
        }
        return sent;
    }

    public boolean hasBigNumberReceiver() {
        return mBigNumberReceiver != null;
    }

    public void receive(long amount) {
        mChange += amount;
    }

    @Nullable
    public BlockEntity getTarget() {
        return mTarget;
    }
}
