package kd.bos.monitor.postfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.es.standin.ElasticsearchStandIn;
import kd.bos.monitor.TestNode;

class ESStatsCollectTest {

    @Test
    void bulkPoolStatsOfElasticsearchReadableThroughJmx() throws Exception {
        TestNode.start();
        int port = TestNode.freePort();
        ElasticsearchStandIn.main(new String[] {String.valueOf(port)});
        String es = "http://127.0.0.1:" + port + "/";
        String bulk = "{\"index\":{\"_index\":\"stats\"}}\n{\"message\":\"a\"}\n";
        for (int i = 0; i < 3; i++) {
            assertEquals(200, TestNode.request("POST", es + "_bulk", bulk, null, null).code);
        }
        System.setProperty("monitor.es.url", es);
        System.setProperty("monitor.collectes.enable", "true");
        try {
            // the collector runs every 10 s
            String read = "/jmx/read/kd.metrics:type=gauges,name=kd.metrics.es.threadpool.bulk.completed.127.0.0.1-" + port + "/Value";
            String body = "";
            for (int i = 0; i < 60 && !body.contains("\"value\":3,"); i++) {
                Thread.sleep(500);
                body = TestNode.get(read).body;
            }
            assertTrue(body.contains("\"value\":3,"), body);
            assertTrue(TestNode.get(read.replace("completed", "threads")).body.contains("\"value\":2,"));
        } finally {
            System.clearProperty("monitor.es.url");
            System.clearProperty("monitor.collectes.enable");
        }
    }
}
