// Stand-in for the BOS platform's ClusterHealth: the health level of each instance of the cluster, as put in
// through setInstanceHealth(instanceId, appName, level) (the platform learns them from the other nodes).
package kd.bos.mservice.monitor.healthmanage.cluster;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ClusterHealth {
    private static final Map<String, Entry> INSTANCES = new ConcurrentHashMap<>();

    private ClusterHealth() {
    }

    /** Records that instance instanceId runs application appName with the given HealthLevel number. */
    public static void setInstanceHealth(String instanceId, String appName, int level) {
        INSTANCES.put(instanceId, new Entry(appName, level));
    }

    public static void removeInstance(String instanceId) {
        INSTANCES.remove(instanceId);
    }

    /** appName -> (level -> number of instances of that app at that level). */
    public static Map<String, Map<Integer, AtomicInteger>> getClusterApplicationHealth() {
        Map<String, Map<Integer, AtomicInteger>> result = new TreeMap<>();
        for (Entry e : INSTANCES.values()) {
            result.computeIfAbsent(e.appName, k -> new TreeMap<>())
                    .computeIfAbsent(e.level, k -> new AtomicInteger()).incrementAndGet();
        }
        return result;
    }

    /** The instance's level, or -1 when nothing is known of it. */
    public static int getHealth(String instanceId) {
        Entry e = instanceId == null ? null : INSTANCES.get(instanceId);
        return e == null ? -1 : e.level;
    }

    private static final class Entry {
        final String appName;
        final int level;

        Entry(String appName, int level) {
            this.appName = appName;
            this.level = level;
        }
    }
}
