/*
 * Starts JmxHttpAdapter on a free port with admin credentials read from system properties and
 * waits until its Server:name=HttpAdaptor MBean reports Active. It then expects 401 with no
 * credentials and with a wrong password, and 200 with the right ones, with a page listing
 * java.lang MBeans. The finally block stops and unregisters the MBean and clears the properties,
 * since registering the same name twice in one JVM would fail.
 */
package kd.bos.monitor.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Base64;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import kd.bos.monitor.TestNode;
import kd.bos.monitor.TestNode.Response;
import kd.bos.monitor.jmx.JmxHttpAdapter;

class JmxHttpAdapterTest {

    @Test
    void mbeansBrowsableOnlyWithTheAdminsCredentials() throws Exception {
        int port = TestNode.freePort();
        String url = "http://127.0.0.1:" + port + "/";
        System.setProperty("JMX_HTTP_PORT", String.valueOf(port));
        System.setProperty("JMX_HTTP_ADMIN_USER", "jmxadmin");
        System.setProperty("JMX_HTTP_ADMIN_PASSWORD", "jmx-pw");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("Server:name=HttpAdaptor");
        try {
            JmxHttpAdapter.start();
            // Polls up to 100 times every 50 ms, about 5 s; if the adaptor never reports Active,
            // the loop just ends and the assertions below fail.
            for (int i = 0; i < 100 && !Boolean.TRUE.equals(mbs.getAttribute(name, "Active")); i++) {
                Thread.sleep(50);
            }
            // refused first: the adaptor lets a signed-in keep-alive connection on without credentials
            assertEquals(401, get(url, null).code);
            assertEquals(401, get(url, "jmxadmin:wrong").code);
            Response page = get(url, "jmxadmin:jmx-pw");
            assertEquals(200, page.code);
            assertTrue(page.body.contains("java.lang") && page.body.contains("type=Memory"), page.body);
        } finally {
            // The stop operation and the unregister run even when an assertion failed, so the port
            // and the MBean name are released.
            mbs.invoke(name, "stop", null, null);
            mbs.unregisterMBean(name);
            System.clearProperty("JMX_HTTP_PORT");
            System.clearProperty("JMX_HTTP_ADMIN_USER");
            System.clearProperty("JMX_HTTP_ADMIN_PASSWORD");
        }
    }

    private static Response get(String url, String credentials) throws Exception {
        // Basic scheme: base64 of "user:password" in UTF-8, for example "jmxadmin:jmx-pw"; null
        // credentials send no header map at all.
        return TestNode.request("GET", url, null, credentials == null ? null : Collections.singletonMap("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"))), null);
    }
}
