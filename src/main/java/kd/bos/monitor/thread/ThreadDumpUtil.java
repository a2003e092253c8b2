/*
 * Helpers shared by the thread pages: one wraps a proxy-encoded URL in single quotes for embedding
 * in markup, the other lists cluster nodes in start order.
 */
package kd.bos.monitor.thread;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.monitor.util.UrlUtils;

public class ThreadDumpUtil{
	
	protected static String encodeProxy(String uri,String proxyurl){
		return "'" + UrlUtils.encodeProxy(uri,proxyurl) + "'";
	}

	protected static ArrayList<NodeInfo> getSortedNodeInfos() {
		ArrayList<NodeInfo> list = MonitorServerService.getAllNodes();
		// Sorts the returned list in place, with the earliest-started node first.
		Collections.sort(list, new Comparator<NodeInfo>() {
			@Override
			public int compare(NodeInfo o1, NodeInfo o2) {
				return Long.compare(o1.getStartTimestamp(), o2.getStartTimestamp());
			}
			
		});
		return list;
	}
	
	private static final Charset charset = Charset.forName("UTF-8");
	
}
