package sonar.fluxnetworks.common.device;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * The BigNumber side of a transfer handler, used by the network.
 */
public interface InternalBigNumberTransfer {

    BigNumber getBufferContainer();

    void addToBufferContainer(BigNumber energy);

    BigNumber removeFromBufferContainer(BigNumber maximum);

    BigNumber getBufferContainerRequest(BigNumber available);

    long getBufferContainerRequestLong();

    /**
     * The drained total resets, so a second call returns zero until more is output.
     */
    BigNumber drainExternalOutputContainer();
}
