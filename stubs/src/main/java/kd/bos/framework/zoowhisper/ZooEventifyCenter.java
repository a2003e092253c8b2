// Stand-in for the BOS platform's ZooKeeper messaging centre (kd.bos.framework.zoowhisper.ZooEventifyCenter),
// on Apache Curator. A config key (e.g. "configUrl") names a system property holding the ZooKeeper address,
// "host:port[,host:port...]" optionally followed by the cluster's root path, e.g. 127.0.0.1:2181/kd.
// Without a root path it is "/" + clusterName (-DclusterName), or "/kd" without a cluster name.
// One CuratorFramework per connect string, started on first use; -Dzookeeper.connect.timeout (seconds, default 15)
// bounds the wait for the connection. Nodes set here are EPHEMERAL and are set again after a lost session.
package kd.bos.framework.zoowhisper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooEventifyCenter {

    private static final Logger LOG = LoggerFactory.getLogger(ZooEventifyCenter.class);
    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    /** path -> data of the nodes this centre has set, per connect string, to set again after a lost session. */
    private final Map<String, Map<String, byte[]>> ownNodes = new ConcurrentHashMap<>();

    public static String getRootPath(String configKey) {
        String value = System.getProperty(configKey);
        String path = null;
        if (value != null) {
            int query = value.indexOf('?');
            if (query >= 0) {
                value = value.substring(0, query);
            }
            int slash = value.indexOf('/');
            if (slash >= 0) {
                path = value.substring(slash);
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
            }
        }
        if (path == null || path.isEmpty()) {
            String clusterName = System.getProperty("clusterName");
            path = clusterName == null || clusterName.isEmpty() ? "/kd" : "/" + clusterName;
        }
        return path;
    }

    /** The started client for the ZooKeeper that the config key names (shared by everyone using that address). */
    public static CuratorFramework getClient(String configKey) {
        String connectString = getConnectString(configKey);
        return CLIENTS.computeIfAbsent(connectString, ZooEventifyCenter::connect);
    }

    /** Creates or overwrites the ephemeral node rootPath + parentPath + "/" + nodeName (parents are created). */
    public void setNode(String configKey, String parentPath, String nodeName, String data) throws Exception {
        CuratorFramework client = getClient(configKey);
        String path = getRootPath(configKey) + parentPath + "/" + nodeName;
        byte[] bytes = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> nodes = ownNodes.computeIfAbsent(getConnectString(configKey), k -> {
            Map<String, byte[]> created = new ConcurrentHashMap<>();
            client.getConnectionStateListenable().addListener((c, state) -> {
                if (state == ConnectionState.RECONNECTED) {
                    created.forEach((p, d) -> {
                        try {
                            writeEphemeral(c, p, d);
                        } catch (IllegalStateException e) {
                            LOG.error(e.getMessage(), e);
                        }
                    });
                }
            });
            return created;
        });
        nodes.put(path, bytes);
        writeEphemeral(client, path, bytes);
    }

    private static void writeEphemeral(CuratorFramework client, String path, byte[] data) {
        try {
            // a node left by an earlier session would vanish with that session: replace it with one of ours
            client.delete().quietly().forPath(path);
            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, data);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set ZooKeeper node " + path, e);
        }
    }

    private static String getConnectString(String configKey) {
        String value = System.getProperty(configKey);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("system property " + configKey + " (ZooKeeper address) is not set");
        }
        value = value.trim();
        int end = value.length();
        for (char c : new char[] {'/', '?'}) {
            int i = value.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return value.substring(0, end);
    }

    private static CuratorFramework connect(String connectString) {
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
        client.start();
        int timeout = Integer.getInteger("zookeeper.connect.timeout", 15);
        try {
            if (client.blockUntilConnected(timeout, TimeUnit.SECONDS)) {
                LOG.info("connected to ZooKeeper {}", connectString);
                return client;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        client.close();
        throw new IllegalStateException("cannot connect to ZooKeeper " + connectString + " within " + timeout + "s");
    }
}
