/*
 * One thread's snapshot: the name and stack captured together, the live Thread for querying its
 * current state, and HTML fragments that the proxy handler appends later.
 */
package kd.bos.monitor.thread;

public class ThreadInfo {

    protected final String threadname;

    protected final StackTraceElement[] stes;

    protected final Thread thread;

    protected StringBuilder memspanStr = new StringBuilder();

    protected String threadTraceStatistic = "";

    ThreadInfo(String threadname,StackTraceElement[] stes,Thread thread){
        this.threadname = threadname;
        this.stes = stes;
        this.thread = thread;
    }

}
