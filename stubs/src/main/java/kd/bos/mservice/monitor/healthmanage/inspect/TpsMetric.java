// Stand-in for the BOS platform's TpsMetric: calls per second of this node per "<type>--<name>" (type e.g. rpc,
// name e.g. the target instance). record(type, name, calls) counts calls; the rate is the calls of the last
// 10 seconds divided by 10. The first record of a key registers two gauges through MetricSystem (JMX domain
// kd.metrics): kd.metrics.mservice.nodetps.<type>--<name> (the rate) and
// kd.metrics.mservice.nodeChealth.<type>--<name> (the health level: the one set with setHealthLevel, else
// ClusterHealth.getHealth(name), -1 when unknown).
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;

public final class TpsMetric {
    public static final String TPS_PREFIX = "kd.metrics.mservice.nodetps.";
    public static final String HEALTH_PREFIX = "kd.metrics.mservice.nodeChealth.";
    private static final long WINDOW_MS = 10_000L;
    private static final TpsMetric INSTANCE = new TpsMetric();

    private final Map<String, Counter> counters = new ConcurrentHashMap<>();

    private TpsMetric() {
    }

    public static TpsMetric getInstance() {
        return INSTANCE;
    }

    /** Counts calls to name (of the given type) made now. */
    public void record(String type, String name, long calls) {
        counter(type, name).add(System.currentTimeMillis(), calls);
    }

    /** Sets the health level reported for type--name (a HealthLevel number). */
    public void setHealthLevel(String type, String name, int level) {
        counter(type, name).level = level;
    }

    /** The current rate of type--name, 0 when never recorded. */
    public double getTps(String type, String name) {
        Counter c = counters.get(key(type, name));
        return c == null ? 0 : c.tps(System.currentTimeMillis());
    }

    /** Every nodetps gauge name of that type: kd.metrics.mservice.nodetps.<type>--<name>. */
    public Set<String> getAllMetricKeys(String type) {
        String prefix = TPS_PREFIX + type + "--";
        Set<String> keys = new TreeSet<>();
        for (String k : counters.keySet()) {
            if (k.startsWith(prefix)) {
                keys.add(k);
            }
        }
        return keys;
    }

    private static String key(String type, String name) {
        return TPS_PREFIX + type + "--" + name;
    }

    private Counter counter(String type, String name) {
        String key = key(type, name);
        Counter c = counters.get(key);
        if (c != null) {
            return c;
        }
        synchronized (counters) {
            c = counters.get(key);
            if (c == null) {
                Counter created = new Counter(name);
                counters.put(key, created);
                register(key, () -> created.tps(System.currentTimeMillis()));
                register(HEALTH_PREFIX + type + "--" + name, () -> created.level());
                c = created;
            }
        }
        return c;
    }

    private static void register(String gaugeName, java.util.function.Supplier<Object> value) {
        try {
            MetricSystem.registerGauge(gaugeName, () -> value.get());
        } catch (Exception e) {
            // already registered (e.g. by an earlier class loader): the key still counts
        }
    }

    private static final class Counter {
        private final String name;
        private final Deque<long[]> events = new ArrayDeque<>();
        private volatile Integer level;

        Counter(String name) {
            this.name = name;
        }

        synchronized void add(long now, long calls) {
            events.addLast(new long[] {now, calls});
            prune(now);
        }

        synchronized double tps(long now) {
            prune(now);
            long sum = 0;
            for (long[] e : events) {
                sum += e[1];
            }
            return sum * 1000.0 / WINDOW_MS;
        }

        int level() {
            Integer l = level;
            return l != null ? l : ClusterHealth.getHealth(name);
        }

        private void prune(long now) {
            while (!events.isEmpty() && events.peekFirst()[0] <= now - WINDOW_MS) {
                events.removeFirst();
            }
        }
    }
}
