/*
 * Checks the chart pages: each /monitor0/<page>/chartjson lists charts whose series name an MBean,
 * an attribute and an optional path, and the page reads them with one Jolokia bulk request.
 * readSeries builds that request from the chart JSON and posts it through /monitor/proxy with the
 * admin cookie, so the tests show both that the named MBeans exist and that the proxy carries a
 * POST body. Other tests check that /jmx answers writes and execs with 403, that system properties
 * replace or reshape the chart lists, and that gauges fed through ThreadPoolBulkStats and
 * TpsMetric can be read back.
 */
package kd.bos.monitor.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.TestNode;
import kd.bos.monitor.TestNode.Response;
import kd.bos.monitor.postfunction.es.ThreadPoolBulkStats;
import kd.bos.mservice.monitor.healthmanage.inspect.TpsMetric;

class ChartPagesTest {

    /**
     * True when the JVM's collectors include G1; the expected garbage collector chart names switch
     * on it.
     */
    private static final boolean G1 = ManagementFactory.getGarbageCollectorMXBeans().stream()
            .anyMatch(b -> b.getName().contains("G1"));
    /**
     * Node url returned by TestNode.start, used for absolute urls handed to the proxy.
     */
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        base = TestNode.start();
    }

    private static String proxy(String url) throws IOException {
        // The target url is encoded as one query value, so its own ? and & stay inside it.
        return "/monitor/proxy?url=" + URLEncoder.encode(url, "UTF-8");
    }

    /** Jolokia bulk read of each series of the charts, as the page does, through the proxy. */
    private static JSONArray readSeries(JSONArray charts) throws IOException {
        // One request per series in chart order, so answer i of the bulk reply belongs to series
        // i.
        JSONArray reqs = new JSONArray();
        for (Object chart : charts) {
            for (Object serie : ((JSONObject) chart).getJSONArray("series")) {
                JSONObject mbean = ((JSONObject) serie).getJSONObject("mbean");
                JSONObject req = new JSONObject();
                req.put("type", "read");
                req.put("mbean", mbean.getString("name"));
                req.put("attribute", mbean.getString("attribute"));
                // A series without a path puts null here, and fastjson leaves null values out of
                // toJSONString by default.
                req.put("path", mbean.getString("path"));
                reqs.add(req);
            }
        }
        Response res = TestNode.request("POST", proxy(base + "/jmx"), reqs.toJSONString(), null, TestNode.adminCookie());
        assertEquals(200, res.code, res.body);
        return JSON.parseArray(res.body);
    }

    private static JSONArray charts(String page) throws IOException {
        // Fetched directly, not through the proxy; chartjson answers 202.
        Response res = TestNode.get("/monitor0/" + page + "/chartjson");
        assertEquals(202, res.code, res.body);
        return JSON.parseArray(res.body);
    }

    private static List<String> titles(JSONArray charts) {
        List<String> titles = new ArrayList<>();
        charts.forEach(c -> titles.add(((JSONObject) c).getString("title")));
        return titles;
    }

    /**
     * Puts back a property saved before the test, or removes it if it was absent.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    void jolokiaReadsOnly() throws Exception {
        // Sent straight to /jmx without a cookie: one read, one write and one exec in a single
        // batch.
        Response res = TestNode.request("POST", base + "/jmx", "["
                + "{\"type\":\"read\",\"mbean\":\"java.lang:type=Memory\",\"attribute\":\"HeapMemoryUsage\",\"path\":\"used\"},"
                + "{\"type\":\"write\",\"mbean\":\"java.lang:type=Memory\",\"attribute\":\"Verbose\",\"value\":true},"
                + "{\"type\":\"exec\",\"mbean\":\"java.lang:type=Memory\",\"operation\":\"gc\"}]", null, null);
        JSONArray answers = JSON.parseArray(res.body);
        assertEquals(200, answers.getJSONObject(0).getIntValue("status"), res.body);
        assertTrue(answers.getJSONObject(0).getLongValue("value") > 0, res.body);
        // Write and exec each get 403 inside the array while the read still gets 200; the check
        // after it shows the write was not applied.
        assertEquals(403, answers.getJSONObject(1).getIntValue("status"), res.body);
        assertEquals(403, answers.getJSONObject(2).getIntValue("status"), res.body);
        assertFalse(ManagementFactory.getMemoryMXBean().isVerbose());
        assertTrue(TestNode.get(base + "/jmx/read/java.lang:type=Memory/HeapMemoryUsage/used").body.contains("\"status\":200"));
    }

    @Test
    void metricPageThroughProxyReadsEverySeries() throws Exception {
        Response page = TestNode.get(proxy(base + "/monitor0/metric?title=node1&baseurl=" + base));
        assertEquals(202, page.code, page.body);
        assertTrue(page.body.contains("<title>node1</title>"), page.body);
        // The page is expected to carry baseurl and proxyurl so its scripts go back through the
        // proxy.
        assertTrue(page.body.contains("var baseurl = '" + base + "', proxyurl = '/monitor/proxy'"), page.body);
        assertTrue(page.body.contains("url('/jmx')") && page.body.contains("url('/monitor0/metric/chartjson')"), page.body);

        Response json = TestNode.get(proxy(base + "/monitor0/metric/chartjson"));
        // The garbage collector charts follow the collector in use: the G1 names on G1, PS
        // Scavenge otherwise.
        assertEquals(G1, json.body.contains("G1 Young Generation") && json.body.contains("G1 Old Generation"), json.body);
        assertEquals(!G1, json.body.contains("PS Scavenge"), json.body);
        JSONArray answers = readSeries(JSON.parseArray(json.body));
        // The default metric charts hold 12 series in all.
        assertEquals(12, answers.size());
        // Every answer must be 200, except that on a JVM without G1 a GarbageCollector series may
        // answer otherwise.
        answers.forEach(a -> assertTrue(((JSONObject) a).getIntValue("status") == 200
                || !G1 && a.toString().contains("GarbageCollector"), a.toString()));
    }

    @Test
    void chartconfigPropertyOverridesFile() throws Exception {
        String old = System.getProperty("monitor.chartconfig");
        try {
            // The config names PS Scavenge; the assertion after it expects that name to show as G1
            // Young Generation when the JVM runs G1.
            System.setProperty("monitor.chartconfig", "[{\"title\":\"gc\",\"series\":[{\"mbean\":"
                    + "{\"name\":\"java.lang:type=GarbageCollector,name=PS Scavenge\",\"attribute\":\"CollectionCount\"}}]}]");
            JSONArray charts = charts("metric");
            assertEquals("[gc]", titles(charts).toString());
            assertEquals(G1, charts.toString().contains("name=G1 Young Generation"), charts.toString());
            // Truncated JSON: the chartjson request is then expected to fail with an IOException
            // instead of answering.
            System.setProperty("monitor.chartconfig", "[{\"title\":");
            assertThrows(IOException.class, () -> TestNode.get("/monitor0/metric/chartjson"));
        } finally {
            restore("monitor.chartconfig", old);
        }
    }

    @Test
    void poolChartsFollowRedisFormsAndNodeKind() throws Exception {
        String session = System.getProperty("redis.serversForSession"), webNode = System.getProperty("isWebNode");
        try {
            // The "redis:host:port" form gives one chart whose title joins host and port with "-".
            System.setProperty("redis.serversForSession", "redis:127.0.0.1:6379");
            System.setProperty("isWebNode", "false");
            // With isWebNode false the last chart is the dubbo pool; with true it is the jetty
            // pool.
            assertEquals("[数据库连接池, redis连接池(127.0.0.1-6379), dubbo线程池]", titles(charts("metric-pool")).toString());

            // The cluster form lists host:port pairs separated by commas, then /pw; each pair gets
            // its own chart, and the part after "/" is not in the titles.
            System.setProperty("redis.serversForSession", "cluster:10.0.0.1:7000,10.0.0.2:7001/pw");
            System.setProperty("isWebNode", "true");
            JSONArray charts = charts("metric-pool");
            assertEquals("[数据库连接池, redis连接池(127.0.0.1-6379), redis连接池(10.0.0.1-7000), redis连接池(10.0.0.2-7001), jetty线程池]",
                    titles(charts).toString());
            // Gauge names end with the same host-port as the chart title.
            assertTrue(charts.toString().contains("kd.metrics:type=gauges,name=kd.metrics.redis.pool.active.10.0.0.2-7001"));
        } finally {
            restore("redis.serversForSession", session);
            restore("isWebNode", webNode);
        }
    }

    @Test
    void gaugeChartsListTheirKeysAndReadThem() throws Exception {
        // Arguments 4, 2, 1, 0, 7 are read back below as [4, 1, 2, 0, 7], so the series order
        // swaps the second and third values.
        ThreadPoolBulkStats.setMetric("10.1.1.1:9200", 4, 2, 1, 0, 7);
        JSONArray elk = charts("metric-elk");
        assertTrue(titles(elk).contains("es bulk线程池(10.1.1.1-9200)"), elk.toString());
        JSONArray es = new JSONArray();
        // Keeps only this host's charts, so the answers hold only the five values set above.
        elk.stream().filter(c -> c.toString().contains("10.1.1.1-9200")).forEach(es::add);
        List<Object> values = new ArrayList<>();
        readSeries(es).forEach(a -> values.add(((JSONObject) a).get("value")));
        assertEquals("[4, 1, 2, 0, 7]", values.toString());

        // The node9 charts appear once this record is made; their first series is expected to read
        // 5.0 and the second -1.
        TpsMetric.getInstance().record("rpc", "node9", 50);
        JSONArray health = charts("nodehealthcharts");
        assertTrue(health.getJSONObject(0).toString().contains("tps-node9"), health.toString());
        // get() throws if no chart title ends with " node9", so a missing chart fails the test
        // here.
        JSONObject node9 = (JSONObject) health.stream().filter(c -> ((JSONObject) c).getString("title").endsWith(" node9"))
                .findFirst().get();
        JSONArray answers = readSeries(new JSONArray(Collections.singletonList(node9)));
        assertEquals(5.0, answers.getJSONObject(0).getDoubleValue("value"), answers.toString());
        assertEquals(-1, answers.getJSONObject(1).getIntValue("value"), answers.toString());
    }
}
