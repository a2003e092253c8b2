/*
 * Lists the cluster nodes from MonitorServerService ordered by start timestamp, oldest first, and
 * finds one node by instance id.
 */
package kd.bos.monitor.service;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;

public class ClusterNodeUtils {
	private static final String UTF8 = "UTF-8";
	private static final Log logger = LogFactory.getLog(ClusterNodeUtils.class);
	public static ArrayList<NodeInfo> getSortedNodeInfos () {
    	ArrayList<NodeInfo> list = MonitorServerService.getAllNodes();
    	// Sorts the freshly built list in place.
    	Collections.sort(list, (o1,o2) -> {
    		return Long.compare(o1.getStartTimestamp(), o2.getStartTimestamp());
    	});
    	
    	return list;
    }
    
    /**
     * Reloads and re-sorts the whole node list on every call, and returns null when no node
     * matches; instanceid must not be null.
     */
    public static NodeInfo getNodeInfos(String instanceid ) {
    	ArrayList<NodeInfo> al = getSortedNodeInfos();
    	for(NodeInfo ni:al) {
    		if(instanceid.equals(ni.getInstanceId())) {
    			return ni;
    		}
    	}
    	return null;
    }
}
