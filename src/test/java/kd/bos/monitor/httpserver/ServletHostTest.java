/*
 * Mounts the monitor in servlet containers and checks that it serves what TestNode's own server
 * serves. host sets webserver.type only while it installs and starts a server, builds a Jetty or a
 * Tomcat whose context class follows the type, runs the given Installer on that context and
 * records a stop action in servers. stopServers runs those actions after all tests. Tests cover
 * the home page, the sign-in redirect and a jmx read in each type, the ierp paths under /ierp in
 * Tomcat, handlers registered after install, and a redirect that keeps its query.
 */
package kd.bos.monitor.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.algox.JobSession;
import kd.bos.monitor.TestNode;
import kd.bos.monitor.TestNode.Response;
import kd.bos.monitor.util.ExchangeUtils;

/** The monitor mounted in the platform's web servers, picked by webserver.type. */
class ServletHostTest {

    /**
     * Stop actions of every server started by host; server::stop and tomcat::stop fit
     * AutoCloseable because close may throw Exception.
     */
    private static final List<AutoCloseable> servers = new ArrayList<>();

    /**
     * One lambda type for both a Jetty ServletContextHandler and a Tomcat StandardContext, passed
     * as Object.
     */
    interface Installer {
        void install(Object server) throws Exception;
    }

    @AfterAll
    static void stopServers() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    /** Starts a web server of this webserver.type, the monitor installed into its context; returns its url. */
    private static String host(String type, String contextPath, Installer installer) throws Exception {
        // The previous value is put back in finally, or removed if there was none, so the type set
        // here does not leak into other tests.
        String old = System.getProperty("webserver.type");
        System.setProperty("webserver.type", type);
        try {
            if ("jetty".equals(type)) {
                Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
                // The handler's constructor attaches it to the server under contextPath, so no
                // setHandler call is needed.
                installer.install(new ServletContextHandler(server, contextPath));
                server.start();
                servers.add(server::stop);
                // Port 0 was asked for, so the bound port is read from the first connector after
                // start.
                return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + contextPath;
            }
            Tomcat tomcat = new Tomcat();
            // Tomcat needs a base directory; each call gets a new temporary one.
            tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
            tomcat.setPort(0);
            // The aas, bes and tongweb types each get their own Context subclass; any other type,
            // such as "tomcat", gets a plain StandardContext.
            StandardContext ctx = "aas".equals(type) ? new com.apusic.ams.Context()
                    : "bes".equals(type) ? new com.bes.enterprise.webtier.Context()
                    : "tongweb".equals(type) ? new com.tongweb.container.Context() : new StandardContext();
            ctx.setPath(contextPath);
            // The document base is the catalina base, a directory that exists, so the context can
            // start without a web application on disk.
            ctx.setDocBase(tomcat.getServer().getCatalinaBase().getPath());
            // FixContextListener marks the context as configured, since it has no web.xml to read.
            ctx.addLifecycleListener(new Tomcat.FixContextListener());
            tomcat.getHost().addChild(ctx);
            installer.install(ctx);
            // Called for its side effect: it creates the connector on the port set above if none
            // exists yet, before start.
            tomcat.getConnector();
            tomcat.start();
            servers.add(tomcat::stop);
            return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + contextPath;
        } finally {
            if (old == null) {
                System.clearProperty("webserver.type");
            } else {
                System.setProperty("webserver.type", old);
            }
        }
    }

    @Test
    void eachServerServesTheMonitor() throws Exception {
        TestNode.start();
        for (String type : new String[] {"jetty", "tomcat", "aas", "bes", "tongweb"}) {
            // Empty context path, and the monitor is installed with an empty prefix, so paths
            // match TestNode's.
            String url = host(type, "", server -> MonitorInstaller.install(server, ""));
            Response home = TestNode.get(url + "/monitor/?version=old");
            assertEquals(202, home.code, type);
            assertTrue(home.body.contains("集群监控(test)"), type + home.body);
            // No cookie, so the same page is expected to redirect to the login path.
            Response login = TestNode.request("GET", url + "/monitor/?version=old", null, null, null);
            assertEquals(302, login.code, type);
            assertTrue(login.location.endsWith("/monitor/login"), type + login.location);
            // The jmx read is expected to answer 200 without a cookie.
            Response jmx = TestNode.request("GET", url + "/jmx/read/java.lang:type=Memory/HeapMemoryUsage", null, null, null);
            assertEquals(200, jmx.code, type);
            assertTrue(jmx.body.contains("\"used\":") && jmx.body.contains("\"status\":200"), type + jmx.body);
        }
    }

    @Test
    void ierpPathsOnServletHost() throws Exception {
        String node = TestNode.start();
        JobSession.setJobProgress("ierp-job", 42);
        String url = host("tomcat", "/ierp", MonitorInstaller::installIerp);
        // Progress for the job set above is answered under /ierp with 202 and the value 42.
        Response progress = TestNode.request("GET", url + "/cbs/algoxfp/+default+jobs/ierp-job/progress", null, null, null);
        assertEquals(202, progress.code);
        assertEquals("42", progress.body);
        // The POST body is carried through proxy3 to the node's /jmx, and the jmx answer comes
        // back with status 200.
        Response proxied = TestNode.request("POST", url + "/cbs/rt/ax/proxy3/x/" + node.substring(7) + "/jmx",
                "{\"type\":\"read\",\"mbean\":\"java.lang:type=Memory\",\"attribute\":\"HeapMemoryUsage\"}", null, null);
        assertEquals(200, proxied.code);
        assertTrue(proxied.body.contains("\"used\":") && proxied.body.contains("\"status\":200"), proxied.body);
    }

    @Test
    void registyHandlerReachesInstalledServers() throws Exception {
        String node = TestNode.start();
        String jetty = host("jetty", "", MonitorInstaller::install);
        // Registered after the Jetty has started; both the TestNode server and that Jetty are then
        // expected to answer the new path.
        MonitorInstaller.registyHandler("/monitor0/probe", () -> exchange -> {
            byte[] bytes = "probe".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        for (String url : new String[] {node, jetty}) {
            Response probe = TestNode.request("GET", url + "/monitor0/probe", null, null, null);
            assertEquals(200, probe.code, url);
            assertEquals("probe", probe.body, url);
        }
    }

    @Test
    void redirectKeepsItsQuery() throws Exception {
        String jetty = host("jetty", "", MonitorInstaller::install);
        MonitorInstaller.registyHandler("/monitor0/redirect",
                () -> exchange -> ExchangeUtils.redirect(exchange, "/monitor/login?a=1&b=2"));
        Response redirect = TestNode.request("GET", jetty + "/monitor0/redirect", null, null, null);
        assertEquals(302, redirect.code);
        assertTrue(redirect.location.endsWith("/monitor/login?a=1&b=2"), redirect.location);
    }
}
