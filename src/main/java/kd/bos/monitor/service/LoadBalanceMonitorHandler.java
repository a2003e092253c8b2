/*
 * Renders this node's load-balance page: for each invoke statistics group, each target instance
 * with its hosts, TPS and cluster health level. For instances at or above NORMAL, it fetches that
 * instance's nodehealth page with isShowWorestIndicator=true, using the proxy header and 2-second
 * timeouts, and embeds the reply inline, or an error text if the fetch fails. The page is built in
 * memory and written once; any exception replaces it with an error string and is logged.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatistics;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatisticsFactory;
import kd.bos.mservice.monitor.healthmanage.inspect.StatisticsInfo;
import kd.bos.util.resource.Resources;

public class LoadBalanceMonitorHandler extends InnerHandler {
	private final static Log logger = LogFactory.getLog(LoadBalanceMonitorHandler.class);
	public static final String PROXY_HEADER_KEY = ProxyHandler.PROXY_HEADER_KEY;
	public static final String PROXY_HEADER_VALUE = ProxyHandler.PROXY_HEADER_VALUE;
	
	
	public LoadBalanceMonitorHandler(String context) {
		super(context);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			String ip = MonitorConfig.getNodeInfo().getIp();
			// 拼页面头
			String title = Resources.getString("节点","LoadBalanceMonitorHandler_1","bos-monitor") + ":" + ip + "/" + Instance.getInstanceId();
			// The heading's id is the node IP, so the page can be anchored by IP.
			sb.append("<h1 id='").append(ip).append("'>").append(title).append("</h1>");
			sb.append("<tr>");
			sb.append("</tr><br><br>");
			sb.append(" Loadbalance detail is : <br>");
			// 取得调用统计信息
			Collection<InvokeStatistics> staticticses = InvokeStatisticsFactory.getAllStatistics();
			sb.append("<table border=\"1\" cellpadding=\"5\">");
			for (InvokeStatistics invokeStatistics : staticticses) {
				sb.append("<tr>");
				// 拼名字
				sb.append("<td> ").append(invokeStatistics.getName()).append(" </td><td> ");
				List<StatisticsInfo> ls = invokeStatistics.statistics();
				ls.forEach((sinfo) -> {
					String instanceId = sinfo.getInstanceid();
					sb.append(instanceId).append("(").append(sinfo.getHosts()).append(") :").append(sinfo.getTps());
					sb.append("------------");
					// Only levels numerically at or above NORMAL's level lead to a detail fetch.
					int leve = ClusterHealth.getHealth(instanceId);
					sb.append(HealthLevel.from(leve));
					if (leve >= HealthLevel.NORMAL.getLevel()) {
						// Each lookup reloads and sorts every node, so the cost grows with nodes ×
						// listed instances.
						NodeInfo node = ClusterNodeUtils.getNodeInfos(instanceId);
						HashMap<String, String> proxyHeader = new HashMap<>();
						proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
						
						String url = node.getMonitorUrl(false) + "/monitor0/nodehealth?isShowWorestIndicator=true";	
						sb.append("  ,detail : ");
						try {
					    	// Connect and read timeouts are both 2000 ms; fetches run one after
					    	// another, so slow nodes add up.
					    	String response = HttpClients.get(url, proxyHeader,2000,2000);
							sb.append(response);
						} catch (Exception e1) {
							sb.append(" get detail error").append(e1);
						}
					}
					sb.append("<br>");
				});

				sb.append("</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");
			writeHtml(sb.toString(), exchange);
		} catch(Exception e) {
			// The message is the exception's toString, written in place of the whole page.
			writeHtml("featch exception ! "+e, exchange);
			logger.error("featch exception exception",e);
			
		}
	}

}
