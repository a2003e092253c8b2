// Stand-in for the BOS platform's IndicatorsInspect: the health indicators of this node.
// Two indicators are measured from this JVM: "heap" (used / max heap) and "threads" (live threads against
// -Dmonitor.health.threads.max, default 2000; any dead-locked thread makes it ERROR). More can be added with
// register(name, supplier). A fault simulation (see ..simulation.IndicatorErrorSimulate) forces an indicator
// to ERROR through simulateError(name, true) until simulateError(name, false).
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorValInfo;

public final class IndicatorsInspect {
    public static final String HEAP = "heap";
    public static final String THREADS = "threads";

    private static final Map<String, Supplier<IndicatorValInfo>> INDICATORS = new LinkedHashMap<>();
    private static final Set<String> SIMULATED = ConcurrentHashMap.newKeySet();

    static {
        register(HEAP, IndicatorsInspect::heap);
        register(THREADS, IndicatorsInspect::threads);
    }

    private IndicatorsInspect() {
    }

    /** Adds (or replaces) an indicator; the supplier is asked each time the indicators are read. */
    public static void register(String name, Supplier<IndicatorValInfo> indicator) {
        synchronized (INDICATORS) {
            INDICATORS.put(name, indicator);
        }
    }

    public static void unregister(String name) {
        synchronized (INDICATORS) {
            INDICATORS.remove(name);
        }
        SIMULATED.remove(name);
    }

    /** Forces the named indicator to ERROR (on) or gives it back its measured value (off). */
    public static void simulateError(String name, boolean on) {
        if (on) {
            SIMULATED.add(name);
        } else {
            SIMULATED.remove(name);
        }
    }

    public static boolean isSimulatedError(String name) {
        return SIMULATED.contains(name);
    }

    /** The named indicator's current value, or null when there is no such indicator. */
    public static IndicatorValInfo getIndicator(String name) {
        Supplier<IndicatorValInfo> s;
        synchronized (INDICATORS) {
            s = INDICATORS.get(name);
        }
        return s == null ? null : read(name, s);
    }

    public static List<IndicatorValInfo> getAllHelathIndicators() {
        List<Map.Entry<String, Supplier<IndicatorValInfo>>> entries;
        synchronized (INDICATORS) {
            entries = new ArrayList<>(INDICATORS.entrySet());
        }
        List<IndicatorValInfo> result = new ArrayList<>(entries.size());
        for (Map.Entry<String, Supplier<IndicatorValInfo>> e : entries) {
            result.add(read(e.getKey(), e.getValue()));
        }
        return result;
    }

    private static IndicatorValInfo read(String name, Supplier<IndicatorValInfo> s) {
        IndicatorValInfo measured = s.get();
        if (SIMULATED.contains(name)) {
            return new IndicatorValInfo(name, HealthLevel.ERROR.getLevel(),
                    "simulated fault; measured: " + measured.getHealthDetail());
        }
        return measured;
    }

    /** NORMAL below 70 %, BUSY below 85 %, OVERLOAD below 95 %, else ERROR. */
    static HealthLevel levelOfRatio(double ratio) {
        if (ratio < 0.70) {
            return HealthLevel.NORMAL;
        } else if (ratio < 0.85) {
            return HealthLevel.BUSY;
        } else if (ratio < 0.95) {
            return HealthLevel.OVERLOAD;
        }
        return HealthLevel.ERROR;
    }

    private static IndicatorValInfo heap() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        double ratio = (double) heap.getUsed() / max;
        String detail = String.format("used %d MB of %d MB (%.1f%%)",
                heap.getUsed() >> 20, max >> 20, ratio * 100);
        return new IndicatorValInfo(HEAP, levelOfRatio(ratio).getLevel(), detail);
    }

    private static IndicatorValInfo threads() {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        int max = Integer.getInteger("monitor.health.threads.max", 2000);
        int live = mx.getThreadCount();
        long[] deadlocked = mx.findDeadlockedThreads();
        int dead = deadlocked == null ? 0 : deadlocked.length;
        HealthLevel level = dead > 0 ? HealthLevel.ERROR : levelOfRatio((double) live / max);
        String detail = "live " + live + " of max " + max + ", deadlocked " + dead;
        return new IndicatorValInfo(THREADS, level.getLevel(), detail);
    }
}
