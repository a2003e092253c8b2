/*
 * Collects what is known about one thread from a thread dump. That covers the display name, the
 * request the thread serves (trace id, caller address, IP, app, user, tenant, form, action, start
 * and duration), its trace statistics, memory spans and stack lines. Every field is filled from
 * outside through its setter. The nested ThreadDumpStatistic holds per-state thread counts for a
 * group.
 */
package kd.bos.monitor.thread.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.trace.tracer.TraceStatistics;

/**
 * 一个线程的堆栈信息(newthreaddumpproxy返回)
 */
public class ThreadDumpInfo {
    private String showThreadName;
    private String traceId;
    private String remoteIPAndPort;
    /**
     * Kept apart from remoteIPAndPort; nothing here derives one from the other.
     */
    private String ip;
    private String appName;
    /**
     * startTime and duration are text, so any formatting is done by whoever fills them.
     */
    private String startTime;
    /**
     * Starts as an empty string rather than null, unlike the other strings, so an unset duration
     * still reads as "".
     */
    private String duration = "";
    private String clientUrl;
    private String userName;
    private String tenantId;
    private String formId;
    private String action;
    /**
     * Stays null until set, unlike the two lists below.
     */
    private List<TraceStatistics.ThreadTraceStat> threadTraceStatList;
    /**
     * Starts as an empty ArrayList, so callers can add spans without setting a list first. The
     * setter stores the given list itself.
     */
    private List<ThreadInfo.MemSpanInfo> memSpanInfoList = new ArrayList<>();
    /**
     * The getter returns this list itself, so a caller that changes it changes this object.
     */
    private List<String> stackTraceInfoList = new ArrayList<>();

    public String getShowThreadName() {
        return showThreadName;
    }

    public void setShowThreadName(String showThreadName) {
        this.showThreadName = showThreadName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRemoteIPAndPort() {
        return remoteIPAndPort;
    }

    public void setRemoteIPAndPort(String remoteIPAndPort) {
        this.remoteIPAndPort = remoteIPAndPort;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<TraceStatistics.ThreadTraceStat> getThreadTraceStatList() {
        return threadTraceStatList;
    }

    public void setThreadTraceStatList(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        this.threadTraceStatList = threadTraceStatList;
    }

    public List<ThreadInfo.MemSpanInfo> getMemSpanInfoList() {
        return memSpanInfoList;
    }

    public void setMemSpanInfoList(List<ThreadInfo.MemSpanInfo> memSpanInfoList) {
        this.memSpanInfoList = memSpanInfoList;
    }

    public List<String> getStackTraceInfoList() {
        return stackTraceInfoList;
    }

    public void setStackTraceInfoList(List<String> stackTraceInfoList) {
        this.stackTraceInfoList = stackTraceInfoList;
    }

    /**
     * 一个线程组各状态的线程数
     */
    public static class ThreadDumpStatistic {
        /**
         * Maps a state name to a thread count. It is null until set, and the setter keeps the
         * given map itself.
         */
        private Map<String, Integer> stateCount;

        public Map<String, Integer> getStateCount() {
            return stateCount;
        }

        public void setStateCount(Map<String, Integer> stateCount) {
            this.stateCount = stateCount;
        }
    }
}
