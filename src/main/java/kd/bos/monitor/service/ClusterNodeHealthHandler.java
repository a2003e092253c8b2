/*
 * Serves an HTML page of cluster health: first a table counting each application's nodes per
 * health level, written at once, then each known node's own nodehealth page, fetched over HTTP in
 * start-time order and streamed in as it arrives. Node requests carry the proxy header. When the
 * system property node.malfunction.simulation.enable is true, each fetched section gets links that
 * trigger or recover a simulated fault for every health indicator that has a Simulate, routed
 * through this host's proxy endpoint. A node that fails to answer gets an error heading in place
 * of its section, and any other failure is only logged.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bundle.Resources;
import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.service.simulation.Simulate;
import kd.bos.monitor.service.simulation.SimulationFactory;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorValInfo;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;

public class ClusterNodeHealthHandler extends InnerHandler {
	public static final String PROXY_HEADER_KEY = ProxyHandler.PROXY_HEADER_KEY;
	public static final String PROXY_HEADER_VALUE = ProxyHandler.PROXY_HEADER_VALUE;
	
	/**
	 * Read timeout in seconds for node fetches; it defaults to 60, is replaced from the
	 * monitor.proxy.readtimeout system property in the static block, and is multiplied by 1000 at
	 * the call.
	 */
	private static int readtimeout=60;  
	private final static Log logger = LogFactory.getLog(ClusterNodeHealthHandler.class);

	/**
	 * These fragments join as SPAN_HREF + url + TARGET_BLANK + label + A_SPAN to form a link that
	 * opens in a new tab.
	 */
	private static final String TARGET_BLANK = "' target='_blank'>";
	private static final String SPAN_HREF = " <span><a href='";
	private static final String A_SPAN = "</a></span> ";
	private static final String UTF8 = "UTF-8";

	static {
		readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
	}
	
	
	public ClusterNodeHealthHandler(String context) {
		super(context);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// When redirectTo404 returns true, the method stops here and writes and closes nothing
		// itself.
		boolean disable = ClassicTo404.redirectTo404(exchange);
		if(disable) {
			return;
		}
		// urlHost is the home URL with no handler path; it prefixes the proxy links built by
		// createRef and createRefRecorver.
		String urlHost = UrlUtils.getHomeUrl(exchange, null);
		
		StringWriter sw = new StringWriter(); 
		PrintWriter out = new PrintWriter(sw);
		OperationContextCreator.getOrCreateForBos();

		Map<String, String> proxyHeader = new HashMap<>();
		proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
		String handlerUrl =super.getInnerHandlerUrl();
		String homeUrl =UrlUtils.getHomeUrl(exchange, handlerUrl);
		handlerUrl = homeUrl+"nodehealth";
		try {
			// Maps each application name to node counts keyed by the integer health level.
			Map<String, Map<Integer, AtomicInteger>> appHealths = ClusterHealth.getClusterApplicationHealth();
			out.append("<h1>").append(Resources.get("bos-monitor","ClusterNodeHealthHandler_8",
		              "应用高可用")).append("</h1>");
			out.append("<table border=\"1\" cellpadding=\"5\">"
					+ " <tr><th>应用名称</th><th>健康</th><th>繁忙</th><th>过载</th><th>错误</th><th>总计</th></tr>");
			appHealths.forEach((appname, levelMap) -> {
				out.append("<tr>");
				out.append("<td> ").append(appname).append(" </td><td> ");
				// An absent level counts as 0, and the last column sums the four, e.g. NORMAL 3
				// and BUSY 1 with the others absent gives 3, 1, 0, 0 and a total of 4.
				AtomicInteger normal = levelMap.get(HealthLevel.NORMAL.getLevel());
				int normalInt = normal == null ? 0 : normal.get();
				out.append(" " + normalInt).append(" </td><td> ");
				AtomicInteger busy = levelMap.get(HealthLevel.BUSY.getLevel());
				int busyInt = busy == null ? 0 : busy.get();
				out.append(" " + busyInt).append(" </td><td> ");

				AtomicInteger overload = levelMap.get(HealthLevel.OVERLOAD.getLevel());
				int overloadInt = overload == null ? 0 : overload.get();
				out.append(" " + overloadInt).append(" </td><td> ");

				AtomicInteger error = levelMap.get(HealthLevel.ERROR.getLevel());
				int errorInt = error == null ? 0 : error.get();
				out.append(" " + errorInt).append(" </td> <td>");
				out.append(" " + (normalInt + busyInt + overloadInt + errorInt)).append(" </td> ");

			});
			
			out.append("</table>");	 
			// The summary is sent as one block before any node is contacted, so it does not wait
			// on slow nodes.
			String str = sw.toString();
 
			byte[] bytes = str.getBytes(UTF8); 
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset="+UTF8);
			// chunked response: node sections are appended after the summary table
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, 0);
			exchange.getResponseBody().write(bytes);
			
			List<NodeInfo> serverNodes = ClusterNodeUtils.getSortedNodeInfos();
			// Each URL already carries a query string, which is why createRef and
			// createRefRecorver append their parameters with '&'.
			List<String> nodeHealthUrls = serverNodes.stream()
					.map((node) -> node.getMonitorUrl(false) + "/monitor0/nodehealth?proxyurl=/monitor/proxy")
					.collect(Collectors.toList());
			// 取得远程节点 
			for (String nodeHealthUrl : nodeHealthUrls) {
				// Each node gets its own buffer, so its section is written and flushed as one
				// piece.
				StringWriter nodeSw = new StringWriter(); 
				PrintWriter nodePw = new PrintWriter(nodeSw);
				String response="";

				try {
				    // Connect timeout is 5000 ms and read timeout is readtimeout seconds in ms,
				    // e.g. 60 gives 60000.
				    response = HttpClients.get(nodeHealthUrl, proxyHeader,5000,readtimeout*1000);
					nodePw.println(response);
					// Boolean.getBoolean is true only when the property's value equals "true",
					// ignoring case.
					boolean enableSimulation = Boolean.getBoolean("node.malfunction.simulation.enable"); 
					if (enableSimulation) {
						// The same map is reused across indicators; each pass overwrites
						// simulationtype, so every link pair carries only the current indicator's
						// name.
						Map<String, String> params = new HashMap<>(1);
						nodePw.append("<table>");
						String simlulateStr = Resources.get("bos-monitor","ClusterNodeHealthHandler_4", "故障模拟");
						String simlulateRestoreStr =Resources.get("bos-monitor","ClusterNodeHealthHandler_5", "故障恢复");
						for (IndicatorValInfo indicator : IndicatorsInspect.getAllHelathIndicators()) {
							String name = indicator.getName();
							try {
								// Indicators whose Simulate is null, or whose lookup throws, get
								// no links.
								Simulate simulate = SimulationFactory.getSimulate(name);
								if (simulate == null) 
									continue; 
								} catch (Exception e) {
									continue; 
								}
							params.put("simulationtype", name);
							nodePw.append("<tr><td>");
							nodePw.append("&nbsp;&nbsp;").append(SPAN_HREF)
									.append(createRef(urlHost,nodeHealthUrl, params))
									.append(TARGET_BLANK)
									.append(name + simlulateStr)
									.append(A_SPAN);
							nodePw.append("</td><td>");

							nodePw.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(SPAN_HREF)
									.append(createRefRecorver(urlHost,nodeHealthUrl, params))
									.append(TARGET_BLANK)
									.append(name + simlulateRestoreStr+"<br>")
									.append(A_SPAN); 
							nodePw.append("</td></tr>");
						  }
						nodePw.append("</table>");
					}
			
				} catch(Exception e) {
					// Anything already printed for this node stays in the buffer, and the error
					// heading is added after it.
					response = outPrintlnException(nodeHealthUrl);
				    nodePw.println(response); 
				}
				String nodeStr = nodeSw.toString();
				byte[] nodeBytes = nodeStr.getBytes(UTF8);
				// Writing and then flushing pushes this node's section to the client before the
				// next node is fetched.
				exchange.getResponseBody().write(nodeBytes);
				exchange.getResponseBody().flush();
				nodePw.close();
				nodeSw.close();
			}
		} catch (Exception e) {
			// Failures here are only logged; the buffers and the exchange are still closed below,
			// so the client keeps whatever was already sent.
			logger.error("cluster nodehealth exception", e);
		}
		out.close();
		sw.close();
		exchange.close();
	}

	/**
	 * Joins nodeHealthUrl with '&key=value' for each param plus '&recover=true', then URL-encodes
	 * the whole string as the url parameter of this host's proxy; e.g. simulationtype=cpu yields
	 * ...proxyurl=/monitor/proxy&simulationtype=cpu&recover=true before encoding.
	 */
	private String createRefRecorver(String urlHost,String nodeHealthUrl, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		sb.append(nodeHealthUrl);
		params.forEach((k, v) -> {
			sb.append("&").append(k).append("=").append(v);
		});
		sb.append("&recover=true");
		try {
			return (urlHost+"proxy?url="+URLEncoder.encode(sb.toString(), UTF8));
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException",e);
		}
		// An empty string here becomes an empty href in the page.
		return "";
	}

	/**
	 * Builds the same proxy link as createRefRecorver but without the recover flag, so it triggers
	 * the simulation.
	 */
	private String createRef(String urlHost,String nodeHealthUrl, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		sb.append(nodeHealthUrl);
		params.forEach((k, v) -> {
			sb.append("&").append(k).append("=").append(v);
		});
		try {
			return (urlHost+"proxy?url="+URLEncoder.encode(sb.toString(), UTF8));
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException",e);
		}
		return "";
	}

	/**
	 * The heading names the URL that failed, so the reader can see which node's section is
	 * missing.
	 */
	private String outPrintlnException( String nodeHealthUrl) {
		String title=Resources.get("bos-monitor","ClusterNodeHealthHandler_3", "节点堆栈请求异常")+":"+nodeHealthUrl;  
		return "<center><h1>"+title+"</h1></center>&nbsp;";
	}
}
