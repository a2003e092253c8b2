/*
 * Produces a class histogram by running the JDK's jmap tool against a process id and parsing its
 * text output, then adds the current heap usage from the memory MXBean. Any IOException or
 * RuntimeException while starting jmap or parsing its lines yields a CollectResult that carries
 * only an error.
 */
package kd.bos.monitor.objmem.collector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.OperationContextCreator;
import kd.bos.monitor.objmem.CollectResult;
import kd.bos.monitor.objmem.CollectTask;
import kd.bos.monitor.objmem.MemInfoCollector;
import kd.bos.monitor.objmem.Meminfo;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSMemInfoCollector implements MemInfoCollector{

    private static Logger logger = LoggerFactory.getLogger(OSMemInfoCollector.class);


    @Override
    public CollectResult getMemInfo(CollectTask collectTask) {
        OperationContextCreator.getOrCreateForBos();
        int pid = collectTask.getPid();
        List<Meminfo> list = new ArrayList<>(256);
        // Builds a command such as "<JAVA_HOME>/bin/jmap -histo:live 1234". The live option counts
        // only reachable objects, and Runtime.exec splits on whitespace, so the extra spaces do no
        // harm.
        String params = " -histo";
        if (collectTask.isLive()) {
            params += ":live ";
        } else {
            params += " ";
        }
        Process ps;
        try {
            // If JAVA_HOME is null, endsWith throws a NullPointerException, and the catch below
            // turns it into an error result.
            String cmdPath = ConfigurationUtil.getString("JAVA_HOME");
            String cmd;
            if (cmdPath.endsWith("/")) {
                cmd = cmdPath + "bin/jmap" + params + pid;
            } else {
                cmd = cmdPath + "/bin/jmap" + params + pid;
            }
            ps = Runtime.getRuntime().exec(cmd);
            // Only standard output is read. destroy runs after reading, whether parsing succeeded
            // or not.
            try (InputStream is = ps.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);) {

                readData(br, list);
            } finally {
                ps.destroy();
            }
        } catch (IOException | RuntimeException iex) {
            logger.error("get mem info exception",iex);
            return new CollectResult("jmap不可用: " + iex.getMessage());
        }

        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapMemory = memory.getHeapMemoryUsage();
        // Converts bytes to whole megabytes by integer division, so 536870912 becomes 512. An
        // undefined max of -1 becomes 0.
        long used = heapMemory.getUsed() / 1024 / 1024;
        long max = heapMemory.getMax() / 1024 / 1024;

        return new CollectResult(max, used, list);
    }

    /**
     * Skips jmap's header until the dashed separator line, then parses every later line except the
     * closing total line. That line is recognised by containing "Total" but no colon, while
     * numbered rows begin with tokens like "1:".
     */
    private void readData(BufferedReader br, List<Meminfo> list)
            throws IOException {
        String line;
        boolean startinfo = false;
        while ((line = br.readLine()) != null) {
            if (line.indexOf("--------------") >= 0) {
                startinfo = true;
                continue;
            }
            if (startinfo) {
                // 跳过末尾的汇总行
                if (line.indexOf("Total") >= 0 && line.indexOf(":") < 0) {
                    continue;
                }
                Meminfo info = getMemInfo(line);
                list.add(info);
            }
        }
    }

    /**
     * Splits the line on runs of whitespace. For "   1:   500   12000   java.lang.String", token 2
     * gives 500 instances, token 3 gives 12000 bytes, token 4 gives the class name, and later
     * tokens are ignored. A non-numeric count throws NumberFormatException, which reaches the
     * catch in getMemInfo(CollectTask).
     */
    private Meminfo getMemInfo(String line) {
        Meminfo info = new Meminfo();
        int index = 1;
        Pattern pattern = Pattern.compile("[\\S]+");
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            if (index == 2) {
                info.setInstances(Integer.parseInt(matcher.group()));
            }
            if (index == 3) {
                info.setBytes(Long.parseLong(matcher.group()));
            }
            if (index == 4) {
                info.setClsName(matcher.group());
            }
            index++;
        }
        return info;
    }
}
