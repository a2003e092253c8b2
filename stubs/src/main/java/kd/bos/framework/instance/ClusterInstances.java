// Stand-in for the BOS platform's kd.bos.framework.instance.ClusterInstances: reads the nodes registered in
// ZooKeeper (the address from -DconfigUrl) under rootPath + CoreConstants.MONITORROOTPATH.
package kd.bos.framework.instance;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.util.CoreConstants;

public class ClusterInstances {

    private static final String CONFIG_KEY = "configUrl";

    /** Node name -> node data (a NodeInfo as JSON) of every registered node; empty when there is none. */
    public static Map<String, String> getAllOriginNodesString() {
        CuratorFramework client = ZooEventifyCenter.getClient(CONFIG_KEY);
        String path = ZooEventifyCenter.getRootPath(CONFIG_KEY) + CoreConstants.MONITORROOTPATH;
        Map<String, String> nodes = new TreeMap<>();
        try {
            if (client.checkExists().forPath(path) == null) {
                return nodes;
            }
            for (String child : client.getChildren().forPath(path)) {
                try {
                    byte[] data = client.getData().forPath(path + "/" + child);
                    nodes.put(child, data == null ? "" : new String(data, StandardCharsets.UTF_8));
                } catch (KeeperException.NoNodeException e) {
                    // the node went away between listing and reading
                }
            }
        } catch (KeeperException.NoNodeException e) {
            return nodes;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read ZooKeeper nodes under " + path, e);
        }
        return nodes;
    }
}
