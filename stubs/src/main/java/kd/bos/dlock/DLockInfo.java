// Stand-in for the BOS platform's kd.bos.dlock.DLockInfo: a snapshot of one held lock (account, path, owner,
// time taken, number of holds).
package kd.bos.dlock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DLockInfo {
    private final String accountId;
    private final String path;
    private final String owner;
    private final long time;
    private final int holds;

    public DLockInfo(String accountId, String path, String owner, long time, int holds) {
        this.accountId = accountId;
        this.path = path;
        this.owner = owner;
        this.time = time;
        this.holds = holds;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getPath() {
        return path;
    }

    public String getOwner() {
        return owner;
    }

    public long getTime() {
        return time;
    }

    public int getHolds() {
        return holds;
    }

    @Override
    public String toString() {
        return "path=" + path + ", owner=" + owner + ", time="
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)) + ", holds=" + holds;
    }
}
