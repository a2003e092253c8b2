/*
 * Logs the largest heap classes when JVM heap usage stays high. start reads settings and schedules
 * a daemon timer task; each tick rereads them, and when enabled and checkTrigger finds the
 * averaged heap ratio at or above triggerPercent, it asks OSMemInfoCollector for this process's
 * per-class memory and logs the first topcount matching classes. Settings are static fields shared
 * by all instances and read by the static helpers.
 */
package kd.bos.monitor.postfunction;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.context.OperationContextCreator;
import kd.bos.monitor.objmem.CollectResult;
import kd.bos.monitor.objmem.CollectTask;
import kd.bos.monitor.objmem.Meminfo;
import kd.bos.monitor.objmem.collector.OSMemInfoCollector;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PostFunction
public class ScheduleMemCollectFunc implements PostFunc {
    private static Logger logger = LoggerFactory.getLogger(ScheduleMemCollectFunc.class);

    /**
     * Cached process id: -1 means not yet resolved, 0 means resolution failed and is not retried.
     */
    private static int PID = -1;

    public static int getPid() {
        if (ScheduleMemCollectFunc.PID < 0) {
            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                String name = runtime.getName();
                // The runtime name usually reads pid@host, e.g. 12345@node1 gives 12345; without
                // '@', indexOf returns -1, substring throws and the catch stores 0.
                ScheduleMemCollectFunc.PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
            } catch (Exception e) {
                ScheduleMemCollectFunc.PID = 0;
            }
        }
        return ScheduleMemCollectFunc.PID;
    }

    /**
     * These defaults are overwritten by fillProperties; triggerPercent becomes 90 unless
     * configured, not 60.
     */
    protected static boolean enable = false;
    protected static int interval = 30;
    protected static int triggerPercent = 60;
    protected static int topcount = 20;
    protected static String orderby = "bytes";
    protected static String classpackage = "";

    protected OSMemInfoCollector collector;

    public ScheduleMemCollectFunc(){
        collector = new OSMemInfoCollector();
    }

    private static void fillProperties() {
        interval = ConfigurationUtil.getInteger("monitor.collectmem.interval", 30);
        triggerPercent = ConfigurationUtil.getInteger("monitor.collectmem.triggerPercent", 90);
        topcount = ConfigurationUtil.getInteger("monitor.collectmem.topcount", 20);
        orderby = ConfigurationUtil.getString("monitor.collectmem.orderby", "bytes");
        classpackage = ConfigurationUtil.getString("monitor.collectmem.classpackage", "");
        enable = ConfigurationUtil.getBoolean("monitor.collectmem.enable", false);
    }

    private Timer timer = new Timer("JVMsnapshot-collector", true);

    @Override
    public void start() {
        // Read before scheduling because interval fixes the timer's delay and period; later
        // changes to interval do not reschedule.
        ScheduleMemCollectFunc.fillProperties();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    OperationContextCreator.getOrCreateForBos();
                    ScheduleMemCollectFunc.fillProperties();

                    // enable is tested first, so checkTrigger and its roughly nine seconds of
                    // sampling run only when collection is switched on.
                    if (enable && ScheduleMemCollectFunc.checkTrigger()) {
                        CollectTask task = new CollectTask();
                        task.setClsName("");
                        task.setPid(getPid());
                        CollectResult result = collector.getMemInfo(task);
                        runTask(result);
                    }
                } catch (Exception ex) {
                    logger.error("schedule collect meminfo error,", ex);
                }
            }
        }, interval * 1000, interval * 1000);
    }

    /**
     * Builds one log entry: a header with used MB, max MB and percent, then one line per class
     * passing filterClass.
     */
    private void runTask(CollectResult result) {

        List<Meminfo> list = result.getList();
        if (list == null) {
            return;
        }

        StringBuilder databuilder = new StringBuilder();
        int index = 0;
        //采集信息，输出到日志
        databuilder.append("JVMSnapshot[").append(result.getUsedMb()).append("MB/").append(result.getMaxMb()).append("MB,").append(result.getPercent()).append("%]");
        databuilder.append(", top ").append(topcount).append(" classes:").append("\r\n");
        for (Meminfo info : result.getList()) {
            // index counts only matching classes, so with classpackage kd.bos and topcount 20 the
            // loop scans past other classes until 20 kd.bos classes are listed or the list ends.
            if (index >= topcount) {
                break;
            }
            if (filterClass(info.getClsName())) {
                databuilder.append(info.getClsName()).append(":").append(info.getInstances()).append("instances,").append(info.getBytes()).append("bytes\r\n");
                index++;
            }
        }
        if (databuilder.length() > 0) {
            logger.info(databuilder.toString());
        }
    }

    /**
     * An empty classpackage accepts every class; otherwise the name must start with that prefix.
     */
    public static boolean filterClass(String clsName) {
        if ("".equals(classpackage)) {
            return true;
        }
        if (clsName.startsWith(classpackage)) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否需要触发内存信息收集，即jvm堆内存占比不小于triggerPercent
     *
     * @return 是否触发
     */
    public static boolean checkTrigger() {
        int kb = 1024;
        int sumTotal = 0;
        int sumUsed = 0;
        // Takes three heap samples three seconds apart, converting max and used from bytes to
        // whole MB and summing them, so one sample alone does not decide.
        for (int i = 0; i < 3; i++) {
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapMemory = memory.getHeapMemoryUsage();
            long max = heapMemory.getMax() / kb / kb;
            long used = heapMemory.getUsed() / kb / kb;
            sumUsed += used;
            sumTotal += max;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                logger.error("thread sleep exception", e);
            }
        }
        // With max 4096 MB each time and used 3000, 3500 and 3200 MB, this is 9700*100/12288 = 78,
        // below 90; an undefined max of -1 truncates to 0 MB, and the guard avoids dividing by
        // zero.
        int totalPercent = sumUsed * 100 / (sumTotal == 0 ? 1 : sumTotal);
        if (totalPercent >= triggerPercent) {
            return true;
        }
        return false;
    }
}
