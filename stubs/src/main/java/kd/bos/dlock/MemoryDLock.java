// Stand-in lock of kd.bos.dlock (see DLock): reentrant locks kept in this JVM's memory, per account id of the
// current kd.bos.context.RequestContext, per path (= lock name).
package kd.bos.dlock;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

class MemoryDLock extends AbstractDLock {
    private static final String PROCESS = ManagementFactory.getRuntimeMXBean().getName();
    /** account id -> path -> lock; guarded by itself. */
    private static final Map<String, Map<String, Held>> LOCKS = new HashMap<>();

    MemoryDLock(String name) {
        super(name);
    }

    @Override
    public void lock() {
        boolean interrupted = false;
        String account = requireAccount();
        synchronized (LOCKS) {
            while (!acquire(account)) {
                try {
                    LOCKS.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean tryLock() {
        String account = requireAccount();
        synchronized (LOCKS) {
            return acquire(account);
        }
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        String account = requireAccount();
        long deadline = System.nanoTime() + unit.toNanos(time);
        synchronized (LOCKS) {
            while (!acquire(account)) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(LOCKS, left);
            }
            return true;
        }
    }

    @Override
    public void unlock() {
        String account = requireAccount();
        synchronized (LOCKS) {
            Held h = held(account, getName());
            if (h == null || h.owner != Thread.currentThread()) {
                throw new IllegalMonitorStateException("lock " + getName() + " is not held by this thread");
            }
            release(account, getName(), false);
        }
    }

    private boolean acquire(String account) {
        Held h = held(account, getName());
        if (h == null) {
            LOCKS.computeIfAbsent(account, k -> new HashMap<>()).put(getName(), new Held(Thread.currentThread()));
            return true;
        }
        if (h.owner == Thread.currentThread()) {
            h.holds++;
            return true;
        }
        return false;
    }

    private static String currentAccount() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getAccountId();
    }

    private static String requireAccount() {
        String account = currentAccount();
        if (account == null) {
            throw new IllegalStateException("no RequestContext account on this thread");
        }
        return account;
    }

    private static Held held(String account, String path) {
        Map<String, Held> paths = account == null ? null : LOCKS.get(account);
        return paths == null ? null : paths.get(path);
    }

    /** Takes one hold (all holds when clear) from the lock; caller holds LOCKS. */
    private static void release(String account, String path, boolean clear) {
        Map<String, Held> paths = LOCKS.get(account);
        Held h = paths == null ? null : paths.get(path);
        if (h == null) {
            return;
        }
        if (clear || --h.holds <= 0) {
            paths.remove(path);
            if (paths.isEmpty()) {
                LOCKS.remove(account);
            }
            LOCKS.notifyAll();
        }
    }

    static Map<String, DLockInfo> allLockInfo() {
        String account = currentAccount();
        Map<String, DLockInfo> result = new TreeMap<>();
        synchronized (LOCKS) {
            Map<String, Held> paths = account == null ? null : LOCKS.get(account);
            if (paths != null) {
                paths.forEach((path, h) -> result.put(path, h.info(account, path)));
            }
        }
        return result;
    }

    static DLockInfo lockInfo(String path) {
        String account = currentAccount();
        synchronized (LOCKS) {
            Held h = held(account, path);
            return h == null ? null : h.info(account, path);
        }
    }

    static void unlockOnce(String path) {
        String account = currentAccount();
        synchronized (LOCKS) {
            release(account, path, false);
        }
    }

    static void clear(String path) {
        String account = currentAccount();
        synchronized (LOCKS) {
            release(account, path, true);
        }
    }

    static String[] accountIds() {
        synchronized (LOCKS) {
            return new TreeSet<>(LOCKS.keySet()).toArray(new String[0]);
        }
    }

    private static final class Held {
        final Thread owner;
        final String ownerName;
        final long time = System.currentTimeMillis();
        int holds = 1;

        Held(Thread owner) {
            this.owner = owner;
            this.ownerName = PROCESS + "/" + owner.getName();
        }

        DLockInfo info(String account, String path) {
            return new DLockInfo(account, path, ownerName, time, holds);
        }
    }
}
