// Stand-in for the platform's node fault simulations (the monitor's Simulate interface, which the stubs cannot
// see; ExtensionFactory adapts this class to it by method name). While started, the indicator it is made for
// reads ERROR (IndicatorsInspect.simulateError); stop() gives the indicator back its measured value.
// Registered by indicator name in META-INF/extensions/kd.bos.monitor.service.simulation.Simulate.properties.
package kd.bos.mservice.monitor.healthmanage.simulation;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorValInfo;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;

public abstract class IndicatorErrorSimulate {
    private final String indicator;
    private volatile boolean starting;
    private volatile long startedAt;

    protected IndicatorErrorSimulate(String indicator) {
        this.indicator = indicator;
    }

    public synchronized void start() {
        starting = true;
        try {
            IndicatorsInspect.simulateError(indicator, true);
            startedAt = System.currentTimeMillis();
        } finally {
            starting = false;
        }
    }

    public synchronized void stop() {
        IndicatorsInspect.simulateError(indicator, false);
    }

    /** Started means the indicator is being forced to ERROR now, whichever instance started it. */
    public boolean isStart() {
        return IndicatorsInspect.isSimulatedError(indicator);
    }

    /** True only while start() is switching the simulation on. */
    public boolean isStarting() {
        return starting;
    }

    public String getStatus() {
        IndicatorValInfo info = IndicatorsInspect.getIndicator(indicator);
        String now = info == null ? "no such indicator" : "level " + info.getLevel() + ", " + info.getHealthDetail();
        if (!isStart()) {
            return indicator + ": no fault simulated; " + now;
        }
        String since = startedAt == 0 ? "" : " since "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(startedAt));
        return indicator + ": fault simulated (ERROR)" + since + "; " + now;
    }
}
