// Stand-in for the BOS platform's kd.bos.dlock.AbstractDLock: the base of the locks, which also tells the
// accounts that hold locks at present.
package kd.bos.dlock;

public abstract class AbstractDLock extends DLock {
    private final String name;

    protected AbstractDLock(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The ids of the accounts that hold at least one lock, sorted. */
    public String[] getLockAccountIds() {
        return MemoryDLock.accountIds();
    }
}
