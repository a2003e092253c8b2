/*
 * Supplies the monitor HTTP server with a Jolokia handler that serves JMX over HTTP under the /jmx
 * context, with access limited by a restrictions policy file on the classpath.
 */
package kd.bos.monitor.jmx.jolokia;

import com.sun.net.httpserver.HttpHandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.httpserver.HandlerProvider;
import kd.bos.monitor.httpserver.MonitorInstaller;

import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

public class JolokiaProvider implements HandlerProvider {


    public JolokiaProvider() {
    }

    @Override
    public HttpHandler get() {

        // Configuration reads this array as alternating key and value, so each ConfigKey must be
        // followed directly by its value.
        List<Object> list = new ArrayList<Object>(4);
        list.add(ConfigKey.AGENT_CONTEXT);
        list.add("/jmx");
        list.add(ConfigKey.POLICY_LOCATION);
        // If the policy file is absent, getResource returns null and toString throws.
        list.add(MonitorInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());

        Configuration configuration = new Configuration(list.toArray());

        return new JolokiaHttpHandler(configuration);
    }
}
