/*
 * Serves a monitor HTTP request that follows one traced call across cluster nodes and renders each
 * hop's thread snapshot as an HTML page. handle0 reads traceId and ipAndPort from the query.
 * getAllRemoteThreadDumpInfo then fetches the first node's snapshot and keeps following each
 * snapshot's remote address until the chain ends, a fetch fails, or the chain returns to an
 * address already seen. Each fetch finds the cluster nodes with a matching IP, builds one proxy
 * URL per node and tries them in order until one returns a non-empty JSON dump. The snapshots are
 * formatted in chain order, with text fields passed through escapeHtml, and written back as a
 * UTF-8 body.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.monitor.thread.entity.KeyValueEntity;
import kd.bos.monitor.thread.entity.ThreadDumpInfo;
import kd.bos.monitor.thread.entity.ThreadInfo.MemSpanInfo;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UriQuery;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * 客户端远程线程信息查看
 */
public class NewRemoteThreadHandler extends InnerHandler{
    public NewRemoteThreadHandler(String context) {
        super(context);
    }
	
    /**
     * 客户端远程线程信息查看
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
        String traceId = params.get("traceId");
        String ipAndPort = params.get("ipAndPort");
        String ip = null;
        if(ipAndPort != null) {
        	ip = ipAndPort.split(":")[0];
        }
        // Defaults to an empty body, so a missing or failed chain still gets a normal response
        // rather than an error.
        String remoteData = "";
        List<ThreadDumpInfo> threadDumpInfoList = getAllRemoteThreadDumpInfo(ip, traceId, ipAndPort);
        if(!(threadDumpInfoList == null || threadDumpInfoList.isEmpty())) {
        	remoteData = createRemoteThreadDumpHtml(threadDumpInfoList);
		}
        // Write failures are dropped here so handle0 returns normally whatever happens to the
        // client connection.
        try {
            sendResponse(exchange, remoteData);
        }catch (IOException e) {
            //ignore
        }
    }

	/**
     * 发送查询结果
     * @param exchange
     * @param data
     * @throws IOException
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // Answers with 202 rather than 200. The length is the UTF-8 byte count, not the character
        // count: each Chinese label character takes three bytes, so using text length would
        // truncate the body.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
    
    
    /**
     * 获取远程线程信息
     * 包括性能统计模型, 埋点耗时, 堆栈信息
     * @param threadDumpInfoList
     * @return String   
     * 
     */
    private String createRemoteThreadDumpHtml(List<ThreadDumpInfo> threadDumpInfoList) {
    	StringBuilder content = new StringBuilder();
    	// The arrow block is put before every snapshot, the first one included, so hops read left
    	// to right in call order.
    	String spanContent = "<div style=\"display: inline-block; margin-right: 10px; margin-left: 10px; margin-top: 300px;\">==></div>";
    	for(ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
    		content.append(spanContent)
    					.append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
    					.append("<b style=\"color: blue\">").append(escapeHtml(threadDumpInfo.getShowThreadName())).append("</b>").append("<br>")
    					.append(getFormatThreadStatisticInfo(threadDumpInfo))
    					.append(getFormatMemSpanInfo(threadDumpInfo))
    					.append(getFormatStackTrace(threadDumpInfo))
    					.append("</div>");
    	}
    	return content.toString();
    }
    
    /**
     * 获取格式化线程统计信息
     * @param threadDumpInfo
     * @return String   
     * 
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
    	// info opens a bold tag that content closes after the app name, so the two strings are
    	// only well formed when joined.
    	String info = "<b>[" + Resources.getString("线程信息", "NewThreadDumpHandler_10", "bos-monitor") + "]&nbsp;&nbsp;";
    	String content =  Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-monitor")
    			+ ": " + escapeHtml(threadDumpInfo.getIp()) + "&nbsp;"
    			+ Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-monitor")
    			+ ": " + escapeHtml(threadDumpInfo.getAppName()) + "</b><br>";
    	// Start time, duration, request fields and trace statistics appear only when a start time
    	// is present. Each request field is added only if non-empty, and the statistics section
    	// only if its list has entries.
    	if(StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
    		content += "&nbsp;&nbsp;"
        		+ Resources.getString("启动时间", "ThreadDumpHandler_1", "bos-monitor") + ": " + escapeHtml(threadDumpInfo.getStartTime())
        		+ ", " + Resources.getString("已运行", "ThreadDumpHandler_2", "bos-monitor") + ": " + escapeHtml(threadDumpInfo.getDuration())
        		+ Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-monitor")
        		+ (StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? "" : ("<br>&nbsp;&nbsp;URL: " + escapeHtml(threadDumpInfo.getClientUrl())))
        		+ (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? "" : ("<br>&nbsp;&nbsp;UserName: " + escapeHtml(threadDumpInfo.getUserName())))
        		+ (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? "" : ("<br>&nbsp;&nbsp;TenantId: " + escapeHtml(threadDumpInfo.getTenantId())))
        		+ (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? "" : ("<br>&nbsp;&nbsp;FormId: " + escapeHtml(threadDumpInfo.getFormId())))
        		+ (StringUtils.isEmpty(threadDumpInfo.getAction()) ? "" : ("<br>&nbsp;&nbsp;Action: " + escapeHtml(threadDumpInfo.getAction())))
        		+ ((threadDumpInfo.getThreadTraceStatList() == null || threadDumpInfo.getThreadTraceStatList().size() == 0) ? ""
						: ("<br><b>[" + Resources.getString("线程统计", "ThreadDumpHandler_5", "bos-monitor") + "]</b><br>"
								+ getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList())));
        	content += "<br>";
    	}
    	return info + content;
    }
    
    /**
     * 获取格式化线程埋点
     * @param threadTraceStatList
     * @return String   
     * 
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
    	StringBuilder content = new StringBuilder();
    	// Writes one line per statistic type, giving its execution count, total time and average
    	// time.
    	for(TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content.append("&nbsp;&nbsp;").append(escapeHtml(threadTraceStat.getType())).append(": ")
                    .append(Resources.getString("执行次数", "NewThreadDumpHandler_1", "bos-monitor")).append(": ").append(threadTraceStat.getExecCount())
                    .append(", ")
                    .append(Resources.getString("总时间", "NewThreadDumpHandler_2", "bos-monitor")).append(": ").append(threadTraceStat.getTotalDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-monitor"))
                    .append(", ")
                    .append(Resources.getString("平均时间", "NewThreadDumpHandler_3", "bos-monitor")).append(": ").append(threadTraceStat.getAvgDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-monitor")).append("<br>");
    	}
    	return content.toString();
    }
    
    /**
     * 获取格式化埋点信息
     * @param threadDumpInfo
     * @return String   
     * 
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
    	List<MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
    	if (memSpanInfoList.isEmpty()) {
    		return "";
    	}
    	
    	StringBuilder content = new StringBuilder();
    	for(MemSpanInfo memSpanInfo : memSpanInfoList) {
    		// Takes the first UUID segment (eight hex characters) as an id prefix, so this span's
    		// link, "-modal" box and "-span" close button share one id. Ids from different spans
    		// differ only by chance.
    		String btnId = UUID.randomUUID().toString().split("-")[0];
				content.append("<b>[")
						.append(Resources.getString("当前方法", "ThreadDumpHandler_7", "bos-monitor")).append("]</b> ")
						.append(" ")
						.append(Resources.getString("开始时间", "ThreadDumpHandler_8", "bos-monitor")).append(": ")
						.append(escapeHtml(memSpanInfo.getMethodStartTime())).append(", ")
						.append(Resources.getString("已执行", "ThreadDumpHandler_9", "bos-monitor")).append(": ")
						.append(escapeHtml(memSpanInfo.getMethodDuration()))
						.append(Resources.getString("毫秒", "ThreadDumpHandler_10", "bos-monitor")).append(", ")
						.append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-monitor")).append(": ");
				// A method string containing "[" is shortened to the text before the first "[".
				// For example, "a.C.run[x=1]" shows "a.C.run" inline, and the full string is kept
				// in the modal behind the link.
				if (memSpanInfo.getExecuteMethod().contains("[")) {
					content.append(escapeHtml(memSpanInfo.getExecuteMethod().substring(0,
							memSpanInfo.getExecuteMethod().indexOf("["))));
					// 查看按钮
					content.append("<a id=").append(btnId)
							.append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\">查看</a>");
					// 模态框
					content.append("<div id=").append(btnId).append("-modal").append(" class=\"modal\">")
							.append("<div class=\"modal-content\">").append("<span id=").append(btnId)
							.append("-span").append(" class=\"close\"")
							.append(">&times;</span><h3>" + Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-monitor") + "</h3>")
							.append("<p>").append(escapeHtml(memSpanInfo.getExecuteMethod())).append("</p>").append("</div>")
							.append("</div>");
				} else {
					content.append(escapeHtml(memSpanInfo.getExecuteMethod()));
				}
				List<KeyValueEntity> details = memSpanInfo.getDetails();
				if (details.size() != 0) {
					for (KeyValueEntity detail : details) {
						// Detail entries keyed "service" are left out. Every other key/value pair
						// gets its own indented line.
						if (!"service".equals(detail.getKey())) {
							content.append("<br>").append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("[ ")
									.append(escapeHtml(detail.getKey())).append(" ]: ").append(escapeHtml(detail.getValue()));
						}
					}
				}
    		content.append("<br>");
    	}
    	return content.toString();
    }
    
    /**
     * 获取格式化线程堆栈信息
     * 仅展示前15行
     * @param threadDumpInfo
     * @return String   
     * 
     */
	private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
		List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
		if (stackTraceList.isEmpty()) {
			return "";
		}

		StringBuilder formatStackTrace = new StringBuilder();
		formatStackTrace.append("<b>[").append(Resources.getString("线程堆栈", "ThreadDumpHandler_12", "bos-monitor"))
				.append("]</b><br>");

		// Counts down once per frame. When it reaches zero after the 15th frame, a hidden div is
		// opened, so any later frames land inside it.
		int line = 15; // 显示15行
		String divId = UUID.randomUUID().toString().split("-")[0]; // 生成随机divid
		for (String stackTrace : stackTraceList) {
			formatStackTrace.append("&nbsp;&nbsp;at ").append(escapeHtml(stackTrace)).append("<br>");
			line--;
			if (line == 0) {
				formatStackTrace.append("<div id=hide-").append(divId).append(" name='hide' style=\"display: none\">");
			}
		}

		// 如果存在隐藏内容，则添加“更多”元素
		if (line <= 0) {
			formatStackTrace.append("</div><a href=\"javascript:void(0);\" onclick=\"showMore(this.id)\" id=more-")
					.append(divId).append(" name='more'>展开</a>");
		}
		return formatStackTrace.toString();
	}
	
	private static String escapeHtml(Object value) {
		// String.valueOf turns null into the text "null", so missing fields print as "null"
		// instead of throwing.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Replaces the five characters that could end an element's text or a quoted attribute
			// value. Every other character is copied unchanged.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private List<ThreadDumpInfo> getAllRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort) {
		ThreadDumpInfo headRemoteThread = getRemoteThreadDumpInfo(ip, traceId, ipAndPort);
		// No snapshot from the starting node yields null, which handle0 treats like an empty list.
		if(headRemoteThread == null) {
			return null;
		}
		List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<ThreadDumpInfo>(3);
		threadDumpInfoList.add(headRemoteThread);
		
		// 调用链回到已查过的服务时停止
		Set<String> visited = new HashSet<String>();
		// Seeding the starting address stops a loop back to the first node. For example, in A to B
		// to A, B is added and fetched, but B's remote address A is already in the set, so the
		// loop stops with [A, B].
		visited.add(ipAndPort);
		ThreadDumpInfo tempRemoteThread = headRemoteThread;
		while(tempRemoteThread != null &&  tempRemoteThread.getRemoteIPAndPort() != null && visited.add(tempRemoteThread.getRemoteIPAndPort())) {
			String tempIpAndPort = tempRemoteThread.getRemoteIPAndPort();
			String tempIp = tempIpAndPort.split(":")[0];
			// A null result ends the loop at the next condition check, so later hops are never
			// fetched.
			tempRemoteThread = getRemoteThreadDumpInfo(tempIp, traceId, tempIpAndPort);
			if(tempRemoteThread != null) {
				threadDumpInfoList.add(tempRemoteThread);
			}
		}
		
		return threadDumpInfoList;
	}
    
    /**
     * 拼接远程服务器线程信息流转url
     * @param ip
     * @param traceId
     * @param ipAndPort
     * @return List   
     * 
     */
    private List<String> getRemoteThreadInfoUrl(String ip, String traceId, String ipAndPort) {
    	String remoteThreadInfoUrl = null;
    	List<NodeInfo> nodeInfoList = getRemoteNodeInfo(ip);
		// No node with this IP means no URLs. getRemoteThreadDumpInfo treats this null like an
		// empty list.
		if (nodeInfoList.isEmpty()) {
			return null;
		}
		List<String> remoteThreadInfoUrlList = new ArrayList<String>(3);
		for(NodeInfo nodeInfo : nodeInfoList) {
			   // One URL per matching node, each pointing at that node's monitor
			   // newthreaddumpproxy endpoint. The query values are added as given, with the thread
			   // name fixed to RpcRequest and the ip:port passed as key.
			   remoteThreadInfoUrl = nodeInfo.getMonitorUrl(false) +
					   			"/monitor/newthreaddumpproxy?proxyurl=/monitor/proxy&ip=" +
					    		ip + "&appname=" +
					    		nodeInfo.getAppName() + "&threadname=" +
					    		"RpcRequest" + "&traceId=" +
					    		traceId + "&key=" +
					    		ipAndPort;
			   remoteThreadInfoUrlList.add(remoteThreadInfoUrl);
		}
		return remoteThreadInfoUrlList;
    }
    
    /**
     * 获取远程服务器信息
     * @param ip
     * @return List   
     * 
     */
	private static List<NodeInfo> getRemoteNodeInfo(String ip) {
		List<NodeInfo> nodeInfoList = new ArrayList<NodeInfo>(3);
		try {
			// Each map value is a JSON node description. Values that do not parse to a NodeInfo
			// are skipped. Any exception ends the scan, and the nodes matched so far are still
			// returned.
			Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
			for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
				String value = entry.getValue();
				NodeInfo nodeInfo = JSONUtils.cast(value, NodeInfo.class, true);
				if(nodeInfo != null && ip.substring(ip.lastIndexOf('/') + 1).equals(nodeInfo.getIp())) {
					nodeInfoList.add(nodeInfo);
				}
			}
		}catch(Exception e) {
			//ignore
		}
		return nodeInfoList;
	}
	
	/**
	 * 获取远程线程信息
	 * @param ip
	 * @param traceId
	 * @param ipAndPort
	 * @return ThreadDumpInfo   
	 * 
	 */
	private ThreadDumpInfo getRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort) {
		List<String> remoteThreadInfoUrlList = getRemoteThreadInfoUrl(ip, traceId, ipAndPort);
		if (remoteThreadInfoUrlList == null || remoteThreadInfoUrlList.isEmpty()) {
			return null;
		}
		AllThreadDumpInfo allThreadDumpInfo = null;
		
		// Tries node URLs in order: an exception or an empty dump moves on to the next node, and
		// the first dump with entries ends the loop. After the loop, the variable holds the last
		// result that was assigned.
		for(String remoteThreadInfoUrl : remoteThreadInfoUrlList) {
			try {
				String remoteThreadInfoJson = getThreadDumpInfoJsonFromUrl(remoteThreadInfoUrl);
				allThreadDumpInfo = castJsonToAllThreadDumpInfo(remoteThreadInfoJson);
				if(allThreadDumpInfo == null || allThreadDumpInfo.getThreadDumpInfoList().isEmpty()) {
					continue;
				}
				break;
			}catch(Exception e) {
				//ignore: 试下一个节点
			}
		}
		// This re-check is needed because the loop can also end after every node failed or
		// returned nothing.
		if (allThreadDumpInfo == null || allThreadDumpInfo.getThreadDumpInfoList().isEmpty()) {
			return null;
		}
		// Only the first thread in the dump is used for this hop. Its remote address decides the
		// next hop.
		return allThreadDumpInfo.getThreadDumpInfoList().get(0);
	}
	
    /**
     * 获取远程节点线程信息
     * @param accessUrlOfNodeInfo
     * @return String   
     * 
     */
	private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
		HashMap<String, String> proxyHeader = new HashMap<>();
		proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
		try {
			// The read timeout is READTIMEOUT scaled by 1000; the default of 60 gives 60000. Any
			// failure is rethrown wrapped, for the caller's per-node catch.
			return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, (READTIMEOUT * 1000));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
    
    /**
     * 字符串转换为AllThreadDumpInfo
     * @param allThreadDumpInfoJSON
     * @return AllThreadDumpInfo   
     * 
     */
	private AllThreadDumpInfo castJsonToAllThreadDumpInfo(final String allThreadDumpInfoJSON)
			throws Exception {
		AllThreadDumpInfo allThreadDumpInfo = null;
		// A null response body yields null, which the caller treats as no dump from that node.
		if (allThreadDumpInfoJSON != null) {
			try {
				allThreadDumpInfo = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
			} catch (IOException e) {
				throw new Exception(e);
			}
		}
		return allThreadDumpInfo;
	}

    /**
     * Read once when the class initialises. A non-numeric property value makes Integer.parseInt
     * throw, so the class cannot be loaded.
     */
    private static final int READTIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    
    private static final Log logger = LogFactory.getLog(NewRemoteThreadHandler.class);

    /**
     * Reuses ProxyHandler's header name and value. This header is attached to every remote fetch.
     */
    private static final String PROXY_HEADER_KEY = ProxyHandler.PROXY_HEADER_KEY;
    private static final String PROXY_HEADER_VALUE = ProxyHandler.PROXY_HEADER_VALUE;
    
}
