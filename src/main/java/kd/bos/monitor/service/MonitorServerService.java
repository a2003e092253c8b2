/*
 * Lifecycle service that starts the monitor HTTP server, registers this node's NodeInfo as JSON
 * under the monitor root of the configUrl tree, and schedules the LivingKeeper heartbeat every 3
 * seconds. It also offers static helpers: the cluster node list parsed from ClusterInstances and
 * the process id from the runtime MXBean. started becomes true only after all of these steps
 * succeed, and any failure is rethrown as a KDException.
 */
package kd.bos.monitor.service;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContextCreator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.monitor.MonitorServerMain;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.util.CoreConstants;
import kd.bos.util.JSONUtils;

public class MonitorServerService implements Service {
    /**
     * Cached lazily: -1 means not yet read and 0 means parsing failed. Concurrent first calls may
     * each compute it, giving the same value.
     */
    private static int PID = -1;
    /**
     * A shared static pool of two threads, named MonitorRegistryServcie-1, -2 and so on, which
     * runs the heartbeat.
     */
    private static ScheduledExecutorService es = Executors.newScheduledThreadPool(2,new ThreadFactory() {
        private AtomicInteger atomicInteger = new AtomicInteger(0);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r,"MonitorRegistryServcie-"+ atomicInteger.incrementAndGet());
        }
    });

    private boolean started = false;

    public static String getRootPath() {
        return ZooEventifyCenter.getRootPath("configUrl") + CoreConstants.MONITORROOTPATH;
    }
    
    public static int getPid() {
        if(PID < 0) {
            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                String name = runtime.getName(); // format: "pid@hostname"
                // The runtime name "12345@host" gives 12345; a name without '@' makes substring
                // throw, which sets PID to 0.
                PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
            } catch (Exception e) {
                PID = 0;
            }
        }
        return PID;
    }
    
    @Override
    public String getName() {
        return "MonitorServerService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        try {
        	OperationContextCreator.getOrCreateForBos();
        	MonitorServerMain.start();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, "MonitorServerService start exception!");
        }
        String path = getRootPath();
        NodeInfo info = MonitorConfig.getNodeInfo();
        try {
            // The node name has the form "<instanceId>(<ip>)", matching the child name passed to
            // setNode below.
            String nodePath = path+ "/" + info.getInstanceId() + "(" + info.getIp() + ")";
            info.setNodePath(nodePath);
            ZooEventifyCenter zooEventify = ZooEventifyCenterFactory.getMessageCenter();
            zooEventify.setNode("configUrl", CoreConstants.MONITORROOTPATH, info.getInstanceId() + "(" + info.getIp() + ")", JSONUtils.toString(info));
            //region register keepalive
            int intervalSecond = 3;
            // The first beat runs immediately, then 3 seconds after each run ends, advertising the
            // mservice port; with the default period each key lives 61 seconds.
            es.scheduleWithFixedDelay(new LivingKeeper(info.getInstanceId(), info.getIp(), info.getMservicePort(), intervalSecond), 0, intervalSecond, TimeUnit.SECONDS);
            //endregion
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, "MonitorServerService start exception!");
        }

        started = true;
    }

    @Override
    public void stop() {
        // stop only clears the flag; nothing else is cancelled here.
        started = false;
    }
    
    /**
     * A single unparsable entry aborts the whole list with a RuntimeException; the order follows
     * the map's iteration order.
     */
    public static ArrayList<NodeInfo> getAllNodes() {
    	ArrayList<NodeInfo> list = new ArrayList<NodeInfo>();
    	Map<String,String> nodesMap = ClusterInstances.getAllOriginNodesString();
    	nodesMap.forEach((k,v)->{
    		try {
    			NodeInfo nodeInfo = JSONUtils.cast(v, NodeInfo.class, true );
    			list.add(nodeInfo);
			}  catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
    	});
    	return list;
    }
}
