// Stand-in for the BOS platform's kd.bos.algox.monitor.AlgoXJobMonitorFactory: gives this JVM's one
// AlgoXJobMonitor.
package kd.bos.algox.monitor;

public final class AlgoXJobMonitorFactory {
    private static final AlgoXJobMonitor MONITOR = new AlgoXJobMonitor();

    private AlgoXJobMonitorFactory() {
    }

    public static AlgoXJobMonitor getAlgoXJobMonitor() {
        return MONITOR;
    }
}
