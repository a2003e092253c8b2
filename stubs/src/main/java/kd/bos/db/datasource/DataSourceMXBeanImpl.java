// Stand-in for the BOS platform's DataSourceMXBeanImpl: totals over the pools that DataSourceFactory holds,
// computed when read.
package kd.bos.db.datasource;

public class DataSourceMXBeanImpl {
    private static final DataSourceMXBeanImpl INSTANCE = new DataSourceMXBeanImpl();

    public static DataSourceMXBeanImpl get() {
        return INSTANCE;
    }

    public int getPoolCount() {
        return DataSourceFactory.getPools().size();
    }

    public int getActiveCount() {
        return DataSourceFactory.getPools().stream().mapToInt(PoolStatus::getActive).sum();
    }

    public int getIdleCount() {
        return DataSourceFactory.getPools().stream().mapToInt(PoolStatus::getIdle).sum();
    }

    public int getMaxCount() {
        return DataSourceFactory.getPools().stream().mapToInt(PoolStatus::getMax).sum();
    }

    @Override
    public String toString() {
        return "poolCount=" + getPoolCount() + ", activeCount=" + getActiveCount() + ", idleCount=" + getIdleCount()
                + ", maxCount=" + getMaxCount();
    }
}
