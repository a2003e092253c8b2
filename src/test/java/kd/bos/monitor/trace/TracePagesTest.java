/*
 * Runs the monitor's trace pages against a fake Zipkin, a JDK HttpServer on a free port that
 * answers every request with a JSON array holding the URI it got. start() points the
 * monitor.zipkin properties at that server, and stop() shuts it down and clears them. The tests
 * check the base path the trace page's script uses, how api requests map to Zipkin's paths, and
 * the answer when Zipkin cannot be reached.
 */
package kd.bos.monitor.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.monitor.TestNode;

/** The trace pages against a Zipkin played by this test's own server, which answers the URI it was asked for. */
class TracePagesTest {

    /**
     * Pairs of property suffix and Zipkin path, read two at a time by start() and stop().
     */
    private static final String[] APIS = {"serviceApi", "/api/v2/services", "spansApi", "/api/v2/spans", "traceApi", "/api/v2/trace/"};
    private static HttpServer zipkin;

    @BeforeAll
    static void start() throws Exception {
        TestNode.start();
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL.
        zipkin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        zipkin.createContext("/", exchange -> {
            // Echoing the URI, query included, lets a test see the exact path the monitor asked
            // for, e.g. ["/api/v2/services"].
            byte[] body = ("[\"" + exchange.getRequestURI() + "\"]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        zipkin.start();
        System.setProperty("monitor.zipkin.url", "http://127.0.0.1:" + zipkin.getAddress().getPort());
        for (int i = 0; i < APIS.length; i += 2) {
            System.setProperty("monitor.zipkin." + APIS[i], APIS[i + 1]);
        }
    }

    @AfterAll
    static void stop() {
        zipkin.stop(0);
        System.clearProperty("monitor.zipkin.url");
        for (int i = 0; i < APIS.length; i += 2) {
            System.clearProperty("monitor.zipkin." + APIS[i]);
        }
    }

    @Test
    void pageCallsTheJsonBesideItUnderEitherHomeAlsoForATraceLinkOrAConfiguredUrl() throws Exception {
        // base follows the prefix the page was asked under, tc or eye/tc, even for a deeper traces
        // link. With monitor.url set, that URL's path /ierp/monitor takes the place of /monitor.
        assertTrue(TestNode.get("/monitor/tc/").body.contains("var base = '/monitor/tc/';"));
        assertTrue(TestNode.get("/monitor/eye/tc/traces/abc").body.contains("var base = '/monitor/eye/tc/';"));
        try {
            System.setProperty("monitor.url", "http://example.com/ierp/monitor");
            assertTrue(TestNode.get("/monitor/tc/").body.contains("var base = '/ierp/monitor/tc/';"));
        } finally {
            System.clearProperty("monitor.url");
        }
    }

    @Test
    void jsonIsZipkinsFromItsUrlAndApiPaths() throws Exception {
        // Each api path maps to its configured Zipkin path: the query string is kept, and the
        // trace id is appended to the traceApi path.
        assertEquals("[\"/api/v2/services\"]", TestNode.get("/monitor/tc/api/services").body);
        assertEquals("[\"/api/v2/spans?serviceName=svc\"]", TestNode.get("/monitor/eye/tc/api/spans?serviceName=svc").body);
        assertEquals("[\"/api/v2/trace/a1b2\"]", TestNode.get("/monitor/tc/api/trace/a1b2").body);
    }

    @Test
    void anUnreachableZipkinEndsTheAnswerAtOnce() throws Exception {
        String zipkinUrl = System.getProperty("monitor.zipkin.url");
        try {
            // A free port has no listener, so the connection fails and the answer is 502; the
            // finally block puts the original URL back for the other tests.
            System.setProperty("monitor.zipkin.url", "http://127.0.0.1:" + TestNode.freePort());
            TestNode.Response answer = TestNode.get("/monitor/tc/api/trace/a1b2");
            assertEquals(502, answer.code, answer.body);
        } finally {
            System.setProperty("monitor.zipkin.url", zipkinUrl);
        }
    }
}
