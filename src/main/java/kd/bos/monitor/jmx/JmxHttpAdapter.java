/*
 * Starts a JMX HTML adaptor on the platform MBean server when a port is configured, guarded by a
 * user and password taken from system properties. start first makes sure a BOS operation context
 * exists. It then resolves the port through getProperty.
 */
package kd.bos.monitor.jmx;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import kd.bos.context.OperationContextCreator;

import org.apache.log4j.Logger;

public class JmxHttpAdapter {

    private static Logger log = Logger.getLogger(JmxHttpAdapter.class);

    public static void start() {
        OperationContextCreator.getOrCreateForBos();

        // With no port configured the adaptor stays disabled and start returns before registering
        // anything. A non-numeric value makes parseInt throw NumberFormatException out of start.
        String s = getProperty("JMX_HTTP_PORT", null);
        if (s == null) {
            return;
        }
        int port = Integer.parseInt(s);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        HtmlAdaptorServer adapter = new HtmlAdaptorServer();
        // Unlike the port, the credentials are read only from system properties, never from the
        // environment.
        String user = System.getProperty("JMX_HTTP_ADMIN_USER");
        String password = System.getProperty("JMX_HTTP_ADMIN_PASSWORD");
        adapter.addUserAuthenticationInfo(new AuthInfo(user, password));

        ObjectName adapterName = null;
        try {
            adapterName = new ObjectName("Server:name=HttpAdaptor");
            adapter.setPort(port);
            mbs.registerMBean(adapter, adapterName);
            adapter.start();
        } catch (Exception e) {
            log.error("Start jmx http adapter error.", e);
        }
        // This runs after the try block whether or not the catch above logged an error.
        log.info("Jmx http adapter started.");
    }

    /**
     * Looks up the system property first, then the environment variable of the same name, then
     * falls back to defaultValue. For example, if only the environment sets JMX_HTTP_PORT=8082,
     * start gets "8082".
     */
    private static String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        value = System.getenv(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

}
