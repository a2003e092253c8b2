// Stand-in for the BOS platform's distributed lock kd.bos.dlock.DLock, kept in this JVM's memory (see
// MemoryDLock). Locks are reentrant and belong to the account of the current kd.bos.context.RequestContext;
// the static methods act on the current account's locks, each named by its path (the lock's name).
// forceUnlock(path) takes away one hold of a lock, as if its owner had called unlock() once: a lock held several
// times stays (with one hold less), one held once is freed. forceClear(path) removes the lock whatever its holds.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class DLock {
    /** A lock named name; it is taken for the account current when lock()/tryLock() is called. */
    public static DLock create(String name) {
        return new MemoryDLock(name);
    }

    public abstract String getName();

    /** Waits until the lock is free or held by this thread, then takes (another) hold. */
    public abstract void lock();

    /** Takes (another) hold if the lock is free or held by this thread; never waits. */
    public abstract boolean tryLock();

    public abstract boolean tryLock(long time, TimeUnit unit) throws InterruptedException;

    /** Gives back one hold; throws IllegalMonitorStateException if this thread holds no lock of that name. */
    public abstract void unlock();

    /** path -> info of every lock held in the current account. */
    public static Map<String, DLockInfo> getAllLockInfo() {
        return MemoryDLock.allLockInfo();
    }

    /** The current account's lock at path, or null when nobody holds it. */
    public static DLockInfo getLockInfo(String path) {
        return MemoryDLock.lockInfo(path);
    }

    /** Takes one hold away from the current account's lock at path, whoever holds it. */
    public static void forceUnlock(String path) {
        MemoryDLock.unlockOnce(path);
    }

    /** Removes the current account's lock at path with all its holds. */
    public static void forceClear(String path) {
        MemoryDLock.clear(path);
    }
}
