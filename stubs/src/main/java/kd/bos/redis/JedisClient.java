// Stand-in for the BOS platform's Redis client kd.bos.redis.JedisClient: wraps one Jedis connection;
// close() hands it back (to its pool, when it came from one).
package kd.bos.redis;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {

    private final Jedis jedis;

    public JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public boolean exists(String key) {
        return jedis.exists(key);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public void setex(String key, int seconds, String value) {
        jedis.setex(key, seconds, value);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
