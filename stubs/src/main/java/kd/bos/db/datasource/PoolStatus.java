// Stand-in for the state of one of the BOS platform's connection pools, as put in through
// DataSourceFactory.registerPool: name, JDBC url, active, idle and maximum connections, time of the update.
package kd.bos.db.datasource;

public class PoolStatus {
    private final String name;
    private final String url;
    private final int active;
    private final int idle;
    private final int max;
    private final long updateTime = System.currentTimeMillis();

    public PoolStatus(String name, String url, int active, int idle, int max) {
        this.name = name;
        this.url = url;
        this.active = active;
        this.idle = idle;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getActive() {
        return active;
    }

    public int getIdle() {
        return idle;
    }

    public int getMax() {
        return max;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
