/*
 * Base handler that, when constructed, records its own plain-http URL: the node's monitor URL plus
 * the given context. MonitorConfig's node info must therefore be set before construction.
 */
package kd.bos.monitor.httpserver;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;

public abstract class InnerHandler extends AbstractHttpHandler {
	
	private String innerHandlerUrl;

	
	public InnerHandler(String context){
		final NodeInfo nodeInfo = MonitorConfig.getNodeInfo();
		String innerMonitorUrl = nodeInfo.getMonitorUrl(false);
		innerHandlerUrl = innerMonitorUrl+context;	
	}
	
	public String getInnerHandlerUrl(){
		return innerHandlerUrl;
	}
}
