/*
 * Checks that a started node registers itself as alive in Redis under LivingKeeperUtils.PRE plus
 * its instance id. The entry records its IP and mservice port, and its expiry keeps being
 * refreshed.
 */
package kd.bos.monitor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.monitor.TestNode;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import redis.clients.jedis.Jedis;

class LivingKeeperTest {

    @Test
    void nodeKeepsItsKeyAliveInRedis() throws Exception {
        TestNode.start();
        // Registration happens after start, so this waits up to 50 × 100 ms = 5 s for the key.
        for (int i = 0; i < 50 && !LivingServiceUtils.isInstanceAlive("node1"); i++) {
            Thread.sleep(100);
        }
        assertTrue(LivingServiceUtils.isInstanceAlive("node1"));
        NodeInfo info = MonitorConfig.getNodeInfo();
        // The alive entry resolves to the node's IP and mservice port.
        assertEquals(info.getIp() + ":" + info.getMservicePort(), LivingServiceUtils.getInstanceHostIpPort("node1"));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            long ttl = jedis.ttl(LivingKeeperUtils.PRE + "node1");
            // set to 3 s * bos.livingkeeper.period (20) + 1 every 3 s
            assertTrue(ttl > 55 && ttl <= 61, "ttl " + ttl);
        }
        // An id that was never registered is not alive.
        assertFalse(LivingServiceUtils.isInstanceAlive("no-such-node"));
    }
}
