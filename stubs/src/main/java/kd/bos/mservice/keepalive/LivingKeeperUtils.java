// Stand-in for the BOS platform's kd.bos.mservice.keepalive.LivingKeeperUtils: Redis clients for the
// nodes' keep-alive keys (PRE + instanceId). The Redis address comes from -Dredis.serversForCache:
// "redis:host:port" or "host:port" (port default 6379); of a comma-separated list the first is used.
// -Dredis.timeout (ms, default 2000) bounds connecting and reading.
package kd.bos.mservice.keepalive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import kd.bos.redis.JedisClient;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class LivingKeeperUtils {

    public static final String PRE = "kd.monitor.living.";

    private static final String CONFIG_KEY = "redis.serversForCache";
    private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

    public static JedisClient createLivingMonitorJedisClient() {
        String address = getAddress();
        JedisPool pool = POOLS.computeIfAbsent(address, LivingKeeperUtils::createPool);
        return new JedisClient(pool.getResource());
    }

    private static String getAddress() {
        String value = System.getProperty(CONFIG_KEY);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("system property " + CONFIG_KEY + " (Redis address) is not set");
        }
        String address = value.split(",")[0].trim();
        if (address.startsWith("redis:")) {
            address = address.substring("redis:".length());
        }
        return address;
    }

    private static JedisPool createPool(String address) {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 6379 : Integer.parseInt(address.substring(colon + 1).trim());
        return new JedisPool(new GenericObjectPoolConfig<Jedis>(), host, port, Integer.getInteger("redis.timeout", 2000));
    }
}
