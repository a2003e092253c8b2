/*
 * Serializable snapshot of one thread: its name, its stack frames, the Thread object itself, its
 * call-trace statistics and a list of memory span records. The three-argument constructor fills
 * the name, frames and thread and leaves both lists null. The no-argument constructor leaves every
 * field null for the setters to fill. Setters and getters pass the stored references through
 * without copying.
 */
package kd.bos.monitor.thread.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.trace.tracer.TraceStatistics;

public class ThreadInfo implements Serializable {
    /**
     * Fixed serial version id, so the serialized form stays compatible as long as this value is
     * kept.
     */
    private static final long serialVersionUID = -5769781760366333608L;
    //线程名
    private String threadName;
    //线程堆栈
    private StackTraceElement[] stackTraceElements;
    //线程
    private Thread thread;
    //调用追踪
    private List<TraceStatistics.ThreadTraceStat> traceStatisticList;

    /**
     * One record per traced method execution, described by the nested MemSpanInfo; it is null
     * until the setter is called.
     */
    private List<MemSpanInfo> memSpanInfo;

    /**
     * Leaves traceStatisticList and memSpanInfo null; callers that need them must call their
     * setters afterwards.
     */
    public ThreadInfo(String threadName, StackTraceElement[] stackTraceElements, Thread thread) {
        this.threadName = threadName;
        this.stackTraceElements = stackTraceElements;
        this.thread = thread;
    }
    public ThreadInfo(){

    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public StackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }

    public void setStackTraceElements(StackTraceElement[] stackTraceElements) {
        this.stackTraceElements = stackTraceElements;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public List<TraceStatistics.ThreadTraceStat> getTraceStatisticList() {
        return traceStatisticList;
    }

    public void setTraceStatisticList(List<TraceStatistics.ThreadTraceStat> traceStatisticList) {
        this.traceStatisticList = traceStatisticList;
    }

    public List<MemSpanInfo> getMemSpanInfo() {
        return memSpanInfo;
    }

    public void setMemSpanInfo(List<MemSpanInfo> memSpanInfo) {
        this.memSpanInfo = memSpanInfo;
    }

    /**
     * Describes one method execution. The start time and duration are held as already-formatted
     * strings, so any parsing or formatting is done by whoever builds the record; details carries
     * extra key/value pairs.
     */
    public static class MemSpanInfo{
        private String executeMethod;
        private String methodStartTime;
        private String methodDuration;
        private List<KeyValueEntity> details;

        public String getExecuteMethod() {
            return executeMethod;
        }

        public void setExecuteMethod(String executeMethod) {
            this.executeMethod = executeMethod;
        }

        public String getMethodStartTime() {
            return methodStartTime;
        }

        public void setMethodStartTime(String methodStartTime) {
            this.methodStartTime = methodStartTime;
        }

        public String getMethodDuration() {
            return methodDuration;
        }

        public void setMethodDuration(String methodDuration) {
            this.methodDuration = methodDuration;
        }

        public List<KeyValueEntity> getDetails() {
            return details;
        }

        public void setDetails(List<KeyValueEntity> details) {
            this.details = details;
        }


    }


}
