/*
 * Checks that Elasticsearch bulk thread pool stats become kd.metrics gauges readable through the
 * node's /jmx/read endpoint. One test starts ElasticsearchStandIn on a free port, sends it three
 * bulk requests and waits for the scheduled collector. The other feeds a two-node stats answer
 * straight to ESStatsV5Processor.parse. In both, a gauge name ends with the node's address, its
 * ':' changed to '-'.
 */
package kd.bos.monitor.postfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.es.standin.ElasticsearchStandIn;
import kd.bos.monitor.TestNode;
import kd.bos.monitor.postfunction.es.ESStatsV5Processor;

class ESStatsCollectTest {

    @Test
    void bulkPoolStatsOfElasticsearchReadableThroughJmx() throws Exception {
        TestNode.start();
        int port = TestNode.freePort();
        ElasticsearchStandIn.main(new String[] {String.valueOf(port)});
        String es = "http://127.0.0.1:" + port + "/";
        String bulk = "{\"index\":{\"_index\":\"stats\"}}\n{\"message\":\"a\"}\n";
        // Each successful bulk request adds one completed bulk task, so the gauge below should
        // reach 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, TestNode.request("POST", es + "_bulk", bulk, null, null).code);
        }
        System.setProperty("monitor.es.url", es);
        System.setProperty("monitor.collectes.enable", "true");
        try {
            // the collector runs every 10 s
            String read = "/jmx/read/kd.metrics:type=gauges,name=kd.metrics.es.threadpool.bulk.completed.127.0.0.1-" + port + "/Value";
            String body = "";
            // 60 reads 500 ms apart give about 30 s, room for roughly three collector runs.
            for (int i = 0; i < 60 && !body.contains("\"value\":3,"); i++) {
                Thread.sleep(500);
                body = TestNode.get(read).body;
            }
            assertTrue(body.contains("\"value\":3,"), body);
            // The threads gauge comes from the same collection, as the bulk thread count that
            // ElasticsearchStandIn reports.
            assertTrue(TestNode.get(read.replace("completed", "threads")).body.contains("\"value\":2,"));
        } finally {
            System.clearProperty("monitor.es.url");
            System.clearProperty("monitor.collectes.enable");
        }
    }

    @Test
    void everySuccessfulNodeOfAClusterIsRead() throws Exception {
        TestNode.start();
        String node = "{\"ip\":\"%s\",\"thread_pool\":{\"bulk\":{\"threads\":%d,\"queue\":0,\"active\":0,\"rejected\":0,\"completed\":0}}}";
        new ESStatsV5Processor().parse(JSON.parseObject("{\"_nodes\":{\"total\":2,\"successful\":2,\"failed\":0},\"nodes\":{\"a\":"
                + String.format(node, "10.0.0.1:9300", 4) + ",\"b\":" + String.format(node, "10.0.0.2:9300", 6) + "}}"));
        String read = "/jmx/read/kd.metrics:type=gauges,name=kd.metrics.es.threadpool.bulk.threads.10.0.0.%d-9300/Value";
        assertTrue(TestNode.get(String.format(read, 1)).body.contains("\"value\":4,"));
        assertTrue(TestNode.get(String.format(read, 2)).body.contains("\"value\":6,"));
    }
}
