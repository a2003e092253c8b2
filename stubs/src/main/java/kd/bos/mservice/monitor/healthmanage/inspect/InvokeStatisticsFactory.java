// Stand-in for the BOS platform's InvokeStatisticsFactory: the InvokeStatistics of this node by name;
// getStatistics(name) makes one on first use, so callers put state in through it.
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class InvokeStatisticsFactory {
    private static final Map<String, InvokeStatistics> ALL = new ConcurrentSkipListMap<>();

    private InvokeStatisticsFactory() {
    }

    public static InvokeStatistics getStatistics(String name) {
        return ALL.computeIfAbsent(name, InvokeStatistics::new);
    }

    public static void remove(String name) {
        ALL.remove(name);
    }

    public static Collection<InvokeStatistics> getAllStatistics() {
        return new ArrayList<>(ALL.values());
    }
}
