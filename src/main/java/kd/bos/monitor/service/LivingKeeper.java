/*
 * Heartbeat task that, on each run, writes this node's ip:port under a prefixed instance key in
 * the living-monitor Redis with an expiry, so the key lapses once runs stop.
 */
package kd.bos.monitor.service;

import kd.bos.context.OperationContextCreator;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

import org.apache.log4j.Logger;

public class LivingKeeper implements Runnable {
    private String instanceKey;
    private String host;
    private int intervalSecond;
    private static Logger logger = Logger.getLogger(LivingKeeper.class);

    public LivingKeeper(String instanceId, String ip, String port, int intervalSecond) {
        instanceKey = LivingKeeperUtils.PRE + instanceId;
        host = ip + ":" + port;
        this.intervalSecond = intervalSecond;
    }

    @Override
    public void run() {
        try {
            try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
                // TTL is intervalSecond × bos.livingkeeper.period (default 20) + 1; with an
                // interval of 3 that gives 61 seconds.
                jedis.setex(instanceKey, intervalSecond * Integer.getInteger("bos.livingkeeper.period", 20) + 1, host);
            }
        } catch (Exception e) {
            OperationContextCreator.getOrCreateForBos();
            logger.error("LivingKeeper keep node alive error!", e);
        }
    }
}
