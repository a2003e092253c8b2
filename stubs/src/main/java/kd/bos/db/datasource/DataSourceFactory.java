// Stand-in for the BOS platform's kd.bos.db.datasource.DataSourceFactory: reports the connection pools put in
// through registerPool(name, url, active, idle, max) (calling it again for a name updates that pool).
package kd.bos.db.datasource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class DataSourceFactory {
    private static final Map<String, PoolStatus> POOLS = new ConcurrentSkipListMap<>();

    private DataSourceFactory() {
    }

    public static void registerPool(String name, String url, int active, int idle, int max) {
        POOLS.put(name, new PoolStatus(name, url, active, idle, max));
    }

    public static void removePool(String name) {
        POOLS.remove(name);
    }

    /** The pools, by name. */
    public static List<PoolStatus> getPools() {
        return new ArrayList<>(POOLS.values());
    }

    /** One line per pool; verbose adds each pool's url and the time of its last update. */
    public static String dumpStatus(boolean verbose) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<PoolStatus> pools = getPools();
        StringBuilder sb = new StringBuilder();
        sb.append("pools=").append(pools.size()).append('\n');
        for (PoolStatus p : pools) {
            sb.append(p.getName()).append(": active=").append(p.getActive()).append(", idle=").append(p.getIdle())
                    .append(", max=").append(p.getMax());
            if (verbose) {
                sb.append(", url=").append(p.getUrl()).append(", updated=")
                        .append(sdf.format(new Date(p.getUpdateTime())));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
