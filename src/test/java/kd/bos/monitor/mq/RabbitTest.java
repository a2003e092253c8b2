/*
 * Drives the monitor's rabbit page and its JSON API on a local test node against a live RabbitMQ
 * management API, inside a vhost made fresh for each run. fill seeds two queues with three and one
 * messages by calling the management API directly, not through the node. The ordered tests then
 * read counts, sorting and paging, and purge one queue. await polls, since the broker's counts
 * lag. The mq.server property picks the broker the node talks to, and clean restores whatever
 * value it had before.
 */
package kd.bos.monitor.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.TestNode;

/**
 * The rabbit page and its JSON against the RabbitMQ of this machine (management on 15672, guest/guest), in a vhost
 * of this test; purge runs after the counts are read.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RabbitTest {

    /**
     * VHOST appends System.nanoTime so each run gets a vhost of its own. Its space and slash, and
     * the '&' and '%41' in BIG, make any path or query that skips enc point at the wrong object.
     * BEFORE is read when the class loads, before fill overwrites mq.server.
     */
    static final String SERVER = "127.0.0.1:15672:guest:guest", VHOST = "rabbittest v/" + System.nanoTime(),
            BIG = "big a&b%41", SMALL = "small", BEFORE = System.getProperty("mq.server");

    @BeforeAll
    static void fill() throws Exception {
        TestNode.start();
        System.setProperty("mq.server", SERVER);
        // The vhost must exist before the queue PUTs below, which create the queues inside it.
        broker("PUT", "/api/vhosts/" + enc(VHOST), null);
        for (String queue : new String[] {BIG, SMALL}) {
            broker("PUT", "/api/queues/" + enc(VHOST) + "/" + enc(queue), "{}");
        }
        // Publishing to the default exchange routes by routing_key equal to the queue name. BIG
        // gets 3 messages and SMALL gets 1, so the vhost holds the 4 that pageVhostsNodesAndQueues
        // awaits.
        for (String queue : new String[] {BIG, BIG, BIG, SMALL}) {
            broker("POST", "/api/exchanges/" + enc(VHOST) + "/amq.default/publish", "{\"properties\":{},\"routing_key\":\""
                    + queue + "\",\"payload\":\"m\",\"payload_encoding\":\"string\"}");
        }
    }

    @AfterAll
    static void clean() throws Exception {
        // Deleting the vhost takes its queues and messages with it, so nothing from this run is
        // left on the broker.
        broker("DELETE", "/api/vhosts/" + enc(VHOST), null);
        if (BEFORE == null) {
            System.clearProperty("mq.server");
        } else {
            System.setProperty("mq.server", BEFORE);
        }
    }

    @Test
    @Order(1)
    void pageVhostsNodesAndQueues() throws Exception {
        TestNode.Response page = TestNode.get("/monitor/eye/rabbit");
        assertTrue(page.body.contains("var api = '/monitor/eye/rabbit/api'"), page.body);
        // The vhosts action answers an array, and the pick keeps this run's entry. If the entry is
        // absent, findFirst().get() throws inside await, and the test fails at once instead of
        // retrying.
        JSONObject vhost = await("action=vhosts", "4", r -> ((JSONArray) r).stream().map(JSONObject.class::cast)
                .filter(v -> VHOST.equals(v.getString("name"))).findFirst().get());
        // ready equal to the total of 4 means no message has been delivered to a consumer.
        assertEquals("4", vhost.getString("ready"));
        JSONObject node = JSON.parseArray(api("action=nodes")).getJSONObject(0);
        assertEquals("true", node.getString("running"), node.toJSONString());
        JSONArray all = JSON.parseArray(api("action=allqueues&vhost=" + enc(VHOST)));
        // allqueues lists the vhost's queues without paging: BIG and SMALL.
        assertEquals(2, all.size(), all.toJSONString());

        // With page_size=1, each page holds one queue, so two queues give page_count 2. Sorted by
        // messages descending, BIG (3) comes first. Ascending, SMALL (1) fills page 1 and BIG page
        // 2.
        String queues = "action=queues&vhost=" + enc(VHOST) + "&page_size=1&sort=messages";
        JSONObject desc = JSON.parseObject(api(queues + "&asc=desc"));
        assertEquals("2", desc.getString("page_count"));
        assertEquals(BIG, desc.getJSONArray("items").getJSONObject(0).getString("name"));
        JSONObject asc = JSON.parseObject(api(queues + "&asc=asc&page=2"));
        assertEquals(BIG, asc.getJSONArray("items").getJSONObject(0).getString("name"), asc.toJSONString());
        // "mal" occurs in "small" but not in BIG's name, so the name filter leaves SMALL first.
        JSONObject named = JSON.parseObject(api("action=queues&vhost=" + enc(VHOST) + "&name=mal"));
        assertEquals(SMALL, named.getJSONArray("items").getJSONObject(0).getString("name"), named.toJSONString());
        // past the last page the API answers an error: an empty page
        assertEquals("0", JSON.parseObject(api(queues + "&page=9")).getString("item_count"));
    }

    @Test
    void queueDetailAndPurge() throws Exception {
        String queue = "action=queueDetail&vhost=" + enc(VHOST) + "&queue=";
        JSONObject detail = await(queue + enc(BIG), "3", JSONObject.class::cast);
        // No consumers means the three messages stay in the queue until the purge.
        assertEquals("[]", detail.getString("consumers"));
        // Swapping the action keeps the vhost and queue= prefix, and a successful purge answers an
        // empty JSON object.
        assertEquals("{}", api(queue.replace("queueDetail", "purge") + enc(BIG)));
        // The purge clears only BIG, and SMALL still holds its one message. SMALL needs no
        // encoding, so it is appended raw.
        await(queue + enc(BIG), "0", JSONObject.class::cast);
        await(queue + SMALL, "1", JSONObject.class::cast);
    }

    @Test
    void brokerErrors() throws Exception {
        try {
            // the API's error answer: an empty page of queues; the other actions fail, and the node answers nothing
            System.setProperty("mq.server", "127.0.0.1:15672:guest:wrong");
            // With a wrong password, the queues action still answers 202, with total_count 0.
            assertEquals("0", JSON.parseObject(api("action=queues&vhost=" + enc(VHOST))).getString("total_count"));
            assertThrows(IOException.class, () -> api("action=vhosts"));
            // With no mq.server at all, even the queues action fails.
            System.clearProperty("mq.server");
            assertThrows(IOException.class, () -> api("action=queues&vhost=" + enc(VHOST)));
            assertThrows(IOException.class, () -> api("action=vhosts"));
        } finally {
            // SERVER, not BEFORE, is restored here, because the other tests and clean still need
            // the broker.
            System.setProperty("mq.server", SERVER);
        }
    }

    /** The broker's counts follow its statistics interval: asks until the picked object has that total. */
    static JSONObject await(String query, String total, Function<Object, JSONObject> pick) throws Exception {
        // This reads at most 61 times, 500 ms apart, about 30 s in all. On the last try (i == 60)
        // it asserts anyway, so a count that never arrives fails with the last JSON instead of
        // looping forever.
        for (int i = 0; ; i++) {
            JSONObject json = pick.apply(JSON.parse(api(query)));
            if (total.equals(json.getString("total")) || i == 60) {
                assertEquals(total, json.getString("total"), json.toJSONString());
                return json;
            }
            Thread.sleep(500);
        }
    }

    static String api(String query) throws IOException {
        TestNode.Response r = TestNode.get("/monitor/rabbit/api?" + query);
        // The monitor API answers 202 on success. Any other code fails the test, with the body as
        // the message.
        assertEquals(202, r.code, r.body);
        return r.body;
    }

    static String broker(String method, String path, String body) throws IOException {
        // This goes straight to the management API with Basic auth for guest:guest, bypassing the
        // node under test.
        return TestNode.request(method, "http://127.0.0.1:15672" + path, body, Collections.singletonMap("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes())), null).body;
    }

    static String enc(String s) throws IOException {
        // URLEncoder does form encoding, with '+' for a space. Swapping in %20 makes it path-safe.
        // For example, "big a&b%41" becomes "big%20a%26b%2541".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }
}
