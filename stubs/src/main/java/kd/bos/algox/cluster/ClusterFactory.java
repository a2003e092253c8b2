// Stand-in for the BOS platform's kd.bos.algox.cluster.ClusterFactory: gives the client of the AlgoX (Flink)
// cluster.
package kd.bos.algox.cluster;

public final class ClusterFactory {
    private static final ClusterFactory FACTORY = new ClusterFactory();
    private final ClusterClient client = new ClusterClient();

    private ClusterFactory() {
    }

    public static ClusterFactory getFactory() {
        return FACTORY;
    }

    public ClusterClient getClusterClient() {
        return client;
    }
}
