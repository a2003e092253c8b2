/*
 * Carries the outcome of one heap collection: either an error message alone, or heap max and used
 * megabytes together with the per-class rows. The handler reads error and list to decide what to
 * render.
 */
package kd.bos.monitor.objmem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CollectResult {

    private List<Meminfo> list;

    private long usedMb;

    private long maxMb;

    public CollectResult(String error) {
        this.error = error;
    }

    public CollectResult(long maxMb,long usedMb, List<Meminfo> list) {
        this.maxMb = maxMb;
        this.usedMb = usedMb;
        this.list = list;
    }

    /**
     * Gives used as a percentage of max, rounded half-up to two places and returned as a String:
     * 512 of 2048 gives "25.00". A maxMb of 0, as the error constructor leaves it, makes divide
     * throw ArithmeticException.
     */
    public Object getPercent() {
        return new BigDecimal(usedMb).multiply(BigDecimal.valueOf(100)).divide(new BigDecimal(maxMb),2, RoundingMode.HALF_UP).toString() ;
    }

    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<Meminfo> getList() {
        return list;
    }

    public void setList(List<Meminfo> list) {
        this.list = list;
    }

    public long getUsedMb() {
        return usedMb;
    }

    public void setUsedMb(long usedMb) {
        this.usedMb = usedMb;
    }

    public long getMaxMb() {
        return maxMb;
    }

    public void setMaxMb(long maxMb) {
        this.maxMb = maxMb;
    }
}
