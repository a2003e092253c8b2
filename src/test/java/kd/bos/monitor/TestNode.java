/*
 * Test support for running monitor nodes against an in-process ZooKeeper. start configures this
 * JVM through system properties and starts MonitorServerService once. startOther launches further
 * nodes as child processes that share the same ZooKeeper and credentials, then waits for them to
 * register. request, with its shortcuts get and cookie, sends HTTP calls carrying an auth cookie
 * and returns a Response.
 */
package kd.bos.monitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;

import kd.bos.monitor.auth.Auther;
import kd.bos.monitor.service.MonitorServerService;

/**
 * The node of this test JVM: an in-process ZooKeeper and a MonitorServerService started as the platform does;
 * other nodes of the cluster run in their own JVMs (the monitor's state is per JVM).
 */
public final class TestNode {

    /**
     * Written into the monitor.admin and monitor.guest properties, and used by cookie to build
     * matching tokens.
     */
    public static final String ADMIN = "admin", ADMIN_PASSWORD = "admin-pw", GUEST = "guest", GUEST_PASSWORD = "guest-pw";

    private static TestingServer zookeeper;
    private static int port;
    /**
     * Child JVMs, destroyed by the shutdown hook that start adds.
     */
    private static final List<Process> others = new ArrayList<>();

    private TestNode() {
    }

    /** Starts ZooKeeper and this JVM's node once; returns the node's base url. */
    public static synchronized String start() throws Exception {
        // The null check under synchronized makes start idempotent, so any test may call it, and
        // startOther calls it first.
        if (zookeeper == null) {
            zookeeper = new TestingServer(true);
            port = freePort();
            System.setProperty("configUrl", zookeeper.getConnectString());
            System.setProperty("clusterName", "test");
            System.setProperty("appName", "mservice");
            System.setProperty("instanceId", "node1");
            System.setProperty("MONITOR_HTTP_PORT", String.valueOf(port));
            System.setProperty("monitor.version", "old");
            System.setProperty("redis.serversForCache", "redis:127.0.0.1:6379");
            System.setProperty("monitor.admin.user", ADMIN);
            System.setProperty("monitor.admin.password", ADMIN_PASSWORD);
            System.setProperty("monitor.guest.user", GUEST);
            System.setProperty("monitor.guest.password", GUEST_PASSWORD);
            // ProxyHandler reads this once when its class loads, so it takes effect only if set
            // before that. It bounds how long a proxied call waits to 3 seconds.
            System.setProperty("monitor.proxy.readtimeout", "3");
            System.setProperty("servicecatalog.monitor.enable", "true");
            System.setProperty("node.malfunction.simulation.enable", "true");
            new MonitorServerService().start();
            // The hook is added only on the first start, and it reads the shared list at exit, so
            // it also destroys children started later.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> others.forEach(Process::destroy)));
        }
        return url();
    }

    public static String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Starts another node of the cluster in its own JVM, through the platform's launcher; returns its base url. */
    public static String startOther(String instanceId, String appName) throws Exception {
        start();
        int otherPort = freePort();
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // Only these properties are passed, so a child shares ZooKeeper, cluster, monitor version,
        // credentials and cache setting. The proxy timeout and the two enable flags are not set in
        // it.
        for (String key : new String[] {"configUrl", "clusterName", "monitor.version", "monitor.admin.user",
                "monitor.admin.password", "monitor.guest.user", "monitor.guest.password", "redis.serversForCache"}) {
            cmd.add("-D" + key + "=" + System.getProperty(key));
        }
        cmd.add("-DinstanceId=" + instanceId);
        cmd.add("-DappName=" + appName);
        cmd.add("-DMONITOR_HTTP_PORT=" + otherPort);
        cmd.add("kd.bos.framework.lifecycle.ServiceLauncher");
        cmd.add(MonitorServerService.class.getName());
        // inheritIO sends the child's output to the test's console.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        others.add(process);
        String url = "http://127.0.0.1:" + otherPort;
        // Waits up to 200 times 100 ms, about 20 seconds, for the instance to register; the URL is
        // returned whether or not it appeared.
        for (int i = 0; i < 200 && !MonitorServerService.getAllNodes().stream()
                .anyMatch(n -> instanceId.equals(n.getInstanceId())); i++) {
            Thread.sleep(100);
        }
        return url;
    }

    public static String cookie(String user, String password) {
        return "Auth_Token=" + Auther.createToken(user, password);
    }

    public static String adminCookie() {
        return cookie(ADMIN, ADMIN_PASSWORD);
    }

    /** GET with the admin's cookie. */
    public static Response get(String url) throws IOException {
        return request("GET", url, null, null, adminCookie());
    }

    public static Response request(String method, String url, String body, Map<String, String> headers, String cookie)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("http") ? url : url() + url).openConnection();
        // Redirects are not followed, so tests can check a 3xx status and its Location, such as ./
        // after login.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        conn.setReadTimeout(60000);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (headers != null) {
            // These are applied after the cookie, so a Cookie entry here replaces it.
            headers.forEach(conn::setRequestProperty);
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // 4xx and 5xx bodies come from the error stream, which may be null; then the body is
        // empty.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
        }
        return new Response(code, conn.getHeaderField("Location"), conn.getContentType(),
                new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket closes on return so the
     * caller can bind it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * An immutable snapshot of one answer; location and contentType are null when that header is
     * absent.
     */
    public static final class Response {
        public final int code;
        public final String location;
        public final String contentType;
        public final String body;

        Response(int code, String location, String contentType, String body) {
            this.code = code;
            this.location = location;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
