// Stand-in fault simulation for the "heap" health indicator (see IndicatorErrorSimulate).
package kd.bos.mservice.monitor.healthmanage.simulation;

import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;

public class HeapErrorSimulate extends IndicatorErrorSimulate {
    public HeapErrorSimulate() {
        super(IndicatorsInspect.HEAP);
    }
}
