/*
 * Reads the heartbeat keys written by LivingKeeper: whether an instance's key still exists, and
 * the ip:port stored under it.
 */
package kd.bos.monitor.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

public class LivingServiceUtils {

    private static Map<String, String> instanceHostMaps = new ConcurrentHashMap<>(2);

    public static boolean isInstanceAlive(String instanceId) {
        try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
            return jedis.exists(LivingKeeperUtils.PRE + instanceId);
        }
    }

    public static String getInstanceHostIpPort(String instanceId) {
        // The host is cached per instance for the life of the process and never refreshed; when
        // Redis returns null, computeIfAbsent stores nothing, so the next call queries again.
        return instanceHostMaps.computeIfAbsent(instanceId, (k) -> {
            try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
                return jedis.get(LivingKeeperUtils.PRE + instanceId);
            }
        });
    }

}
