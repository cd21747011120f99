// Stand-in for Flux Networks 8.0.0's network: its id, colour and statistics. The network's transfer
// algorithm is not rebuilt.
package sonar.fluxnetworks.common.connection;

public class FluxNetwork {

    private final int mNetworkID;
    private final int mColor;
    private final NetworkStatistics mStatistics = new NetworkStatistics();

    /** Network ids start at 1; any other id stands for no network. */
    public FluxNetwork(int networkID, int color) {
        mNetworkID = networkID;
        mColor = color;
    }

    public boolean isValid() {
        return mNetworkID > 0;
    }

    public int getNetworkColor() {
        return mColor;
    }

    public NetworkStatistics getStatistics() {
        return mStatistics;
    }
}
