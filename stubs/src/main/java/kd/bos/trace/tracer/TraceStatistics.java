// Stand-in for the BOS platform's kd.bos.trace.tracer.TraceStatistics: per thread and per call type, how many
// traced calls finished and how long they took, as put in through record(thread, type, durationMillis) (also
// called by TracerImpl.endSpan); clear(thread) forgets a thread's statistics.
package kd.bos.trace.tracer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class TraceStatistics {
    /** thread -> type -> stat; guarded by itself. */
    private static final Map<Thread, Map<String, ThreadTraceStat>> STATS = new WeakHashMap<>();

    private TraceStatistics() {
    }

    public static void record(Thread thread, String type, long durationMillis) {
        synchronized (STATS) {
            ThreadTraceStat s = STATS.computeIfAbsent(thread, t -> new LinkedHashMap<>())
                    .computeIfAbsent(type, ThreadTraceStat::new);
            s.setExecCount(s.getExecCount() + 1);
            s.setTotalDuration(s.getTotalDuration() + durationMillis);
            s.setAvgDuration(s.getTotalDuration() / s.getExecCount());
        }
    }

    public static void clear(Thread thread) {
        synchronized (STATS) {
            STATS.remove(thread);
        }
    }

    /** Copies of the thread's statistics, one per type; empty when it has none. */
    public static List<ThreadTraceStat> getThreadTraceStatList(Thread thread) {
        List<ThreadTraceStat> list = new ArrayList<>();
        synchronized (STATS) {
            Map<String, ThreadTraceStat> byType = STATS.get(thread);
            if (byType != null) {
                for (ThreadTraceStat s : byType.values()) {
                    list.add(s.copy());
                }
            }
        }
        return list;
    }

    /**
     * The thread's statistics as an HTML fragment for the thread dump pages, one line per type
     * ("&nbsp;&nbsp;type: count=.., total=..ms, avg=..ms", lines joined by "<br>"), or "" when it has none.
     */
    public static String getThreadTraceStatistic(Thread thread) {
        StringBuilder sb = new StringBuilder();
        for (ThreadTraceStat s : getThreadTraceStatList(thread)) {
            if (sb.length() > 0) {
                sb.append("<br>");
            }
            String type = String.valueOf(s.getType()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append("&nbsp;&nbsp;").append(type).append(": count=").append(s.getExecCount()).append(", total=")
                    .append(s.getTotalDuration()).append("ms, avg=").append(s.getAvgDuration()).append("ms");
        }
        return sb.toString();
    }

    /** The statistics of one call type on one thread (durations in milliseconds). */
    public static class ThreadTraceStat implements Serializable {
        private static final long serialVersionUID = 1L;
        private String type;
        private long execCount;
        private long totalDuration;
        private long avgDuration;

        public ThreadTraceStat() {
        }

        public ThreadTraceStat(String type) {
            this.type = type;
        }

        ThreadTraceStat copy() {
            ThreadTraceStat c = new ThreadTraceStat(type);
            c.execCount = execCount;
            c.totalDuration = totalDuration;
            c.avgDuration = avgDuration;
            return c;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getExecCount() {
            return execCount;
        }

        public void setExecCount(long execCount) {
            this.execCount = execCount;
        }

        public long getTotalDuration() {
            return totalDuration;
        }

        public void setTotalDuration(long totalDuration) {
            this.totalDuration = totalDuration;
        }

        public long getAvgDuration() {
            return avgDuration;
        }

        public void setAvgDuration(long avgDuration) {
            this.avgDuration = avgDuration;
        }
    }
}
