package kd.bos.monitor.thread;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.framework.lifecycle.Service;
import kd.bos.trace.tracer.TracerImpl;

/**
 * Threads as the platform runs requests: named its way, with a finished traced call and an open span.
 * As a Service it starts, in another node's JVM, the threads of -Dtest.threads ("{now}" = the start time)
 * and two threads in a dead lock.
 */
public class RequestThreads implements Service {

    /**
     * Returns only once the span is open, so the thread is already in its request state when a
     * dump is taken.
     */
    static Thread start(String name, String... tags) throws InterruptedException {
        CountDownLatch ready = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            // One finished db span, so the page has per-type statistics to show (db: count=1).
            TracerImpl.endSpan(TracerImpl.beginSpan("db", "query", null));
            Map<String, String> map = new LinkedHashMap<>();
            // tags are key/value pairs; an odd number fails in the new thread.
            for (int i = 0; i < tags.length; i += 2) {
                map.put(tags[i], tags[i + 1]);
            }
            // Left open so the dump shows it as the current method with these tags.
            TracerImpl.beginSpan("rpc", "kd.bos.Svc.call", map);
            ready.countDown();
            sleep();
        }, name);
        // Daemon so a sleeping request thread cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        ready.await();
        return thread;
    }

    private static void sleep() {
        try {
            // Runs until interrupted; an interrupt ends the thread.
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // ends the thread
        }
    }

    /**
     * Takes first, waits 300 ms so the partner thread can take its own first, then blocks on
     * second.
     */
    private static void lock(String name, Object first, Object second) {
        new Thread(() -> {
            synchronized (first) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (second) {
                    sleep();
                }
            }
        }, name).start();
    }

    @Override
    public void start() {
        try {
            // test.threads must be set; names are separated by ";".
            for (String name : System.getProperty("test.threads").split(";")) {
                start(name.replace("{now}", String.valueOf(System.currentTimeMillis())), "sql", "select 1");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Object a = new Object(), b = new Object();
        // Opposite lock order to DeadA, so the two threads block each other.
        lock("DeadA", a, b);
        lock("DeadB", b, a);
    }

    @Override
    public String getName() {
        return "RequestThreads";
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void stop() {
    }
}
