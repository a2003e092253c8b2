// Stand-in for the BOS platform's kd.bos.trace.tracer.TracerImpl: the spans each thread has open now, with
// their start times. beginSpan(type, name, tags) opens a span on the current thread; endSpan(span) closes it
// and records the call's duration for the thread in TraceStatistics.
package kd.bos.trace.tracer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.trace.core.MemSpan;

public final class TracerImpl {
    /** thread -> its open spans -> start time (ms); guarded by itself. */
    private static final Map<Thread, Map<MemSpan, Long>> OPEN = new WeakHashMap<>();

    private TracerImpl() {
    }

    public static MemSpan beginSpan(String type, String name, Map<String, String> tags) {
        MemSpan span = new MemSpan(type, name, tags);
        synchronized (OPEN) {
            OPEN.computeIfAbsent(Thread.currentThread(), t -> new LinkedHashMap<>())
                    .put(span, System.currentTimeMillis());
        }
        return span;
    }

    /** Closes a span opened on the current thread; a span not open there is ignored. */
    public static void endSpan(MemSpan span) {
        Thread t = Thread.currentThread();
        Long start;
        synchronized (OPEN) {
            Map<MemSpan, Long> spans = OPEN.get(t);
            start = spans == null ? null : spans.remove(span);
            if (spans != null && spans.isEmpty()) {
                OPEN.remove(t);
            }
        }
        if (start != null) {
            TraceStatistics.record(t, span.getType(), System.currentTimeMillis() - start);
        }
    }

    /** A copy of the thread's open spans (oldest first) with their start times, or null when it has none. */
    public static Map<MemSpan, Long> getInstrumentMap(Thread thread) {
        synchronized (OPEN) {
            Map<MemSpan, Long> spans = OPEN.get(thread);
            return spans == null || spans.isEmpty() ? null : new LinkedHashMap<>(spans);
        }
    }
}
