// Stand-in for Flux Networks 8.0.0's network statistics: the totals of external input and output.
package sonar.fluxnetworks.common.connection;

import sonar.fluxnetworks.api.energy.BigNumber;

public class NetworkStatistics {

    private final BigNumber mTotalInput = new BigNumber(0L);
    private final BigNumber mTotalOutput = new BigNumber(0L);

    public void recordExternalInput(BigNumber energy) {
        mTotalInput.addEnergy(energy);
    }

    public void recordExternalOutput(BigNumber energy) {
        mTotalOutput.addEnergy(energy);
    }

    public BigNumber getTotalInput() {
        return mTotalInput;
    }

    public BigNumber getTotalOutput() {
        return mTotalOutput;
    }
}
