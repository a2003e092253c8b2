// Stand-in for the BOS platform's kd.bos.metric.MetricSystem: gauges kept in a Dropwizard MetricRegistry and
// reported to JMX in domain "kd.metrics", so a gauge is the MBean kd.metrics:type=gauges,name=<name>
// (attribute "Value"). Registering a name again replaces the gauge.
package kd.bos.metric;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

public class MetricSystem {

    private static final MetricRegistry REGISTRY = new MetricRegistry();

    static {
        JmxReporter.forRegistry(REGISTRY).inDomain("kd.metrics").build().start();
    }

    public static synchronized <T> Gauge<T> registerGauge(String name, Gauge<T> gauge) {
        REGISTRY.remove(name);
        return REGISTRY.register(name, gauge);
    }
}
