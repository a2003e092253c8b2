/*
 * Holds the result of one full thread dump: a list of per-thread entries, a string-keyed map of
 * statistics, and a list of deadlock descriptions. It is a plain mutable holder whose setters
 * store the given references directly.
 */
package kd.bos.monitor.thread.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AllThreadDumpInfo {
    private List<ThreadDumpInfo> threadDumpInfoList;
    private Map<String,ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap;
    /**
     * Starts as an empty list, so the getter gives a usable list before any setter runs; the other
     * two fields stay null until they are set.
     */
    private List<String> deadLockList = new ArrayList<>();


    public Map<String, ThreadDumpInfo.ThreadDumpStatistic> getThreadDumpStatisticMap() {
        return threadDumpStatisticMap;
    }

    public void setThreadDumpStatisticMap(Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap) {
        this.threadDumpStatisticMap = threadDumpStatisticMap;
    }

    public List<ThreadDumpInfo> getThreadDumpInfoList() {
        return threadDumpInfoList;
    }

    public void setThreadDumpInfoList(List<ThreadDumpInfo> threadDumpInfoList) {
        this.threadDumpInfoList = threadDumpInfoList;
    }

    public List<String> getDeadLockList() {
        return deadLockList;
    }

    public void setDeadLockList(List<String> deadLockList) {
        this.deadLockList = deadLockList;
    }
}
