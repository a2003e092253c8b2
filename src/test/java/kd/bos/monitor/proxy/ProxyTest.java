/*
 * Exercises the monitor's proxy routes between nodes: /monitor/proxy with an encoded url
 * parameter, the path form /monitor/proxy2, and IerpProxyHandler's proxy3 mounted on a plain JDK
 * HttpServer. The tests forward GET and POST to a second node and check that its links are
 * rewritten. They also check the error page for a port with nothing listening, and that proxy3
 * refuses a target that is not a node.
 */
package kd.bos.monitor.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.monitor.TestNode;
import kd.bos.monitor.TestNode.Response;

class ProxyTest {

    private static String proxy(String url) throws Exception {
        return "/monitor/proxy?url=" + URLEncoder.encode(url, "UTF-8");
    }

    @Test
    void forwardsGetAndPostToAnotherNode() throws Exception {
        String node2 = TestNode.startOther("node2", "mservice");

        Response page = TestNode.get(proxy(node2 + "/monitor0/dlock"));
        assertEquals(202, page.code);
        assertTrue(page.body.contains("url=" + node2 + "/monitor0/dlock"), page.body);
        // the node's own links come back through the proxy
        assertTrue(page.body.contains("/monitor/proxy?url=" + URLEncoder.encode(node2 + "/monitor0/dlock", "UTF-8")), page.body);

        // The POST body and the admin cookie are forwarded. The Runtime InputArguments answer
        // proves the read ran in node2's JVM.
        Response read = TestNode.request("POST", proxy(node2 + "/jmx"),
                "{\"type\":\"read\",\"mbean\":\"java.lang:type=Runtime\",\"attribute\":\"InputArguments\"}", null, TestNode.adminCookie());
        assertEquals(200, read.code);
        assertTrue(read.body.contains("-DinstanceId=node2"), read.body);

        String hostPort = node2.substring("http://".length());
        Response pathForm = TestNode.get("/monitor/proxy2/abc/" + hostPort + "/monitor0/systemproperties");
        assertTrue(pathForm.body.contains("服务器系统属性node2"), pathForm.body);
        // a decoded url with a Chinese title still makes a valid request line
        assertEquals(202, TestNode.get(proxy(node2 + "/monitor0/nodehealth?title=指标监控")).code);
    }

    @Test
    void nodeDownGivesErrorPage() throws Exception {
        TestNode.start();
        // freePort gives a port where nothing listens, so forwarding fails and the proxy answers
        // with an error page.
        Response down = TestNode.get(proxy("http://127.0.0.1:" + TestNode.freePort() + "/monitor0/threaddump"));
        assertTrue(down.body.contains("proxy error"), down.body);
    }

    @Test
    void proxy3ForwardsToNodesOnly() throws Exception {
        String node = TestNode.start();
        // Port 0 lets the system choose a free port, which getAddress() reports once the server is
        // created.
        HttpServer ierp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ierp.createContext("/cbs/rt/ax/proxy3/", new IerpProxyHandler());
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server answers 200 with no body (-1) to any path, so a 403 below can only come from
        // proxy3 refusing the target.
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        ierp.start();
        other.start();
        try {
            String proxy3 = "http://127.0.0.1:" + ierp.getAddress().getPort() + "/cbs/rt/ax/proxy3/x/";
            assertEquals(200, TestNode.request("GET", proxy3 + node.substring(7) + "/jmx/version", null, null, null).code);
            assertEquals(403, TestNode.request("GET", proxy3 + "127.0.0.1:" + other.getAddress().getPort() + "/", null, null, null).code);
        } finally {
            ierp.stop(0);
            other.stop(0);
        }
    }
}
