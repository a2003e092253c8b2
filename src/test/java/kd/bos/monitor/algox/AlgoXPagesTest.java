/*
 * Checks the AlgoX monitor pages end to end. A JDK HttpServer on a free local port answers every
 * request with a JSON body naming the request path, so each answer shows which configured url the
 * monitor forwarded to. The algox.monitor.url properties point the default region at /all and
 * region r1 at /r1 on that server before any test runs. The ierp paths are installed into a Jetty
 * ServletContextHandler on a second free port, while the classic pages are reached through
 * TestNode. Tests compare echoed paths with job progress kept in JobSession and job details kept
 * in the job monitor.
 */
package kd.bos.monitor.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.algox.JobSession;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.monitor.TestNode;
import kd.bos.monitor.httpserver.MonitorInstaller;

/**
 * The AlgoX pages against a Flink played by this test's own server, which answers the path it was asked for;
 * the ierp paths mounted in a Jetty as the platform's web server.
 */
class AlgoXPagesTest {

    /**
     * Echo server: for a request to /all/jobs/overview it replies {"path":"/all/jobs/overview"},
     * so assertions read back where a proxied request went.
     */
    private static HttpServer flink;
    private static Server jetty;
    /**
     * Base url of the Jetty with its trailing slash removed, so paths such as /cbs/rt/ax can be
     * appended directly.
     */
    private static String ierp;

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
        // Port 0 takes any free port, and a backlog of 0 leaves the queue length to the system
        // default.
        flink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flink.createContext("/", exchange -> {
            byte[] body = ("{\"path\":\"" + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte length, not the character length, so the client
            // reads the whole body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        flink.start();
        String url = "http://127.0.0.1:" + flink.getAddress().getPort();
        System.setProperty("algox.monitor.url", url + "/all");
        // Only r1 gets its own url; the r2 request near the end of the last test expects the /all
        // url, the one set for the default.
        System.setProperty("algox.monitor.url.r1", url + "/r1");
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        jetty.setHandler(context);
        MonitorInstaller.installIerp(context);
        jetty.start();
        // getURI ends in "/", which is dropped here so that later concatenation gives no double
        // slash.
        ierp = jetty.getURI().toString().replaceAll("/$", "");
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        flink.stop(0);
        // Cleared after all tests so other test classes in the same JVM do not forward to a
        // stopped server.
        System.clearProperty("algox.monitor.url");
        System.clearProperty("algox.monitor.url.r1");
    }

    @Test
    void classicPageFromEitherHomeReadsJobsThroughItsServer() throws Exception {
        // The home page links encode ":" as %3A and "/" as %2F, so this port picks out the link
        // whose server parameter names this node.
        int port = URI.create(TestNode.url()).getPort();
        for (String home : new String[] {"/monitor/?version=old", "/monitor/eye/old"}) {
            String homePage = TestNode.get(home).body;
            Matcher link = Pattern.compile("href='([^']*algox/index\\?server=[^']*%3A" + port + "%2F[^']*)'").matcher(homePage);
            assertTrue(link.find(), homePage);
            // Resolving against the home url lets the same relative link work from both /monitor/
            // and /monitor/eye/.
            URI page = URI.create(TestNode.url() + home).resolve(link.group(1));
            String html = TestNode.get(page.toString()).body;
            assertTrue(html.contains("<h1>AlgoX Monitor</h1>"), html);
            // The page script builds its requests from this server variable; the test does the
            // same, appending jobs/overview, and expects the default region's /all url to answer.
            Matcher server = Pattern.compile("var server = '([^']*)'").matcher(html);
            assertTrue(server.find(), html);
            assertEquals("{\"path\":\"/all/jobs/overview\"}", TestNode.get(page.resolve(server.group(1) + "jobs/overview").toString()).body, home + " " + server.group(1));
        }
        // An unknown script under algox answers 404 rather than a page.
        assertEquals(404, TestNode.get("/monitor/algox/none.js").code);
    }

    @Test
    void titleIsSuperQueryWhenFlydbServiceNamesAFlydbService() throws Exception {
        String page = "/monitor/algox/?server=/monitor/eye/proxy2/";
        try {
            // With "flydb-serverx, flydb-worker" the title is SuperQuery; with
            // "flydb-serverx,flydb" it stays AlgoX, so the title depends on the names listed, not
            // on the property being set.
            System.setProperty("flydb.service", "flydb-serverx, flydb-worker");
            assertTrue(TestNode.get(page).body.contains("<title>SuperQuery Monitor</title>"));
            System.setProperty("flydb.service", "flydb-serverx,flydb");
            assertTrue(TestNode.get(page).body.contains("<title>AlgoX Monitor</title>"));
        } finally {
            // Cleared so later pages in this JVM get the AlgoX title again.
            System.clearProperty("flydb.service");
        }
    }

    @Test
    void ierpPagesCarryTheRegionWhoseProxyAnswersFromTheJobStateOrTheRegionsFlink() throws Exception {
        assertTrue(get(ierp + "/cbs/rt/ax?server=/cbs/algoxfp/").contains("<h1>AlgoX Monitor</h1>"));
        // With no region parameter, "+default+" is appended to the server value.
        assertTrue(get(ierp + "/cbs/rt/ax?server=/cbs/algoxfp/").contains("var server = '/cbs/algoxfp/+default+';"));
        // The region parameter is wrapped the same way: server x/ and region r1 give 'x/+r1+'.
        assertTrue(get(ierp + "/cbs/rt/ax/i_nosidebar.html?server=x/&region=r1").contains("var server = 'x/+r1+';"));

        JobSession.setJobProgress("j1", 42);
        // Details are stored under the key "/jobs/j2", the path that a request for that job asks
        // for.
        AlgoXJobMonitorFactory.getAlgoXJobMonitor().setJobDetails("j2", "{\"/jobs/j2\":{\"jid\":\"j2\"}}");
        String r1 = ierp + "/cbs/algoxfp/+r1+";
        // Progress for j1 comes from JobSession as 42, not from the echo server.
        assertEquals("42", get(r1 + "jobs/j1/progress"));
        assertEquals("{\"jid\":\"j2\"}", get(r1 + "jobs/j2"));
        // A path with no stored details goes to r1's url; "/+" in the pattern accepts one or more
        // slashes between "/r1" and the request path.
        assertTrue(get(r1 + "jobs/j2/vertices/v1").matches("\\{\"path\":\"/r1/+jobs/j2/vertices/v1\"}"));
        assertTrue(get(r1 + "jobs/j3").matches("\\{\"path\":\"/r1/+jobs/j3\"}"));
        // Region r2 has no url of its own, so the request goes to the /all url.
        assertTrue(get(ierp + "/cbs/algoxfp/+r2+jobs/overview").matches("\\{\"path\":\"/all/+jobs/overview\"}"));
        // The proxy3 path carries one segment, then this Jetty's host:port and the path to fetch,
        // so the request loops back and answers j1's progress again.
        assertEquals("42", get(ierp + "/cbs/rt/ax/proxy3/abc/" + URI.create(ierp).getAuthority() + "/cbs/algoxfp/+r1+jobs/j1/progress"));
    }

    /** Without sign-in, as the ierp paths are reached. */
    private static String get(String url) throws Exception {
        // No body, no extra headers and no cookie are sent.
        return TestNode.request("GET", url, null, null, null).body;
    }
}
