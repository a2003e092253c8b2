// Stand-in for the BOS platform's InvokeStatistics: the invocation statistics of one service (or app), one
// StatisticsInfo per target instance, put in through update(instanceId, hosts, tps).
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InvokeStatistics {
    private final String name;
    private final Map<String, StatisticsInfo> byInstance = new TreeMap<>();

    public InvokeStatistics(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void update(String instanceId, String hosts, double tps) {
        byInstance.put(instanceId, new StatisticsInfo(instanceId, hosts, tps));
    }

    public synchronized void remove(String instanceId) {
        byInstance.remove(instanceId);
    }

    public synchronized List<StatisticsInfo> statistics() {
        return new ArrayList<>(byInstance.values());
    }
}
