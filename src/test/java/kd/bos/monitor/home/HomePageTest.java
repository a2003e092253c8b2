package kd.bos.monitor.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.monitor.TestNode;

class HomePageTest {

    @Test
    void classicHomePageListsThisNode() throws Exception {
        // The home page lists this node and its address, and its links go through the monitor's
        // proxy with the node url encoded.
        TestNode.start();
        TestNode.Response page = TestNode.get("/monitor/?version=old");
        assertEquals(202, page.code);
        assertTrue(page.body.contains("集群监控(test)"), page.body);
        assertTrue(page.body.contains("<td valign=top >node1</td><td valign=top>127.0.0.1</td>"), page.body);
        assertTrue(page.body.contains("proxy?url=" + java.net.URLEncoder.encode(TestNode.url() + "/monitor0/threaddump", "UTF-8")), page.body);
    }
}
