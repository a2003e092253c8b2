// Stand-in fault simulation for the "threads" health indicator (see IndicatorErrorSimulate).
package kd.bos.mservice.monitor.healthmanage.simulation;

import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;

public class ThreadsErrorSimulate extends IndicatorErrorSimulate {
    public ThreadsErrorSimulate() {
        super(IndicatorsInspect.THREADS);
    }
}
