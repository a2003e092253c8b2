/*
 * Serves an HTML thread dump of the running JVM through the monitor's HTTP server. Each request
 * takes a snapshot of all thread stacks and attaches trace statistics and instrumented-span
 * details. Threads whose names carry a "/time:" start stamp are sorted ahead of the rest, earliest
 * stamp first. The page shows, in order, a title with filter links, any deadlocked threads, a
 * table of per-state counts grouped by configured name fragments, and the filtered stack listing.
 * Query parameters such as live, livesize, threadname, traceId and proxyurl drive the filters. A
 * static exclusion set, shared by all requests, hides the monitor's own threads and a list of
 * background threads.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.OperationContextCreator;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;
import kd.bos.util.resource.Resources;

public class ThreadDumpHandler extends InnerHandler {

	/**
	 * Marker inside a thread name that is followed by a 13-digit epoch-millisecond start time; the
	 * parsing code and sort() depend on this layout.
	 */
	private static final String TIME_STR = "/time:";

	/**
	 * Marker inside a thread name whose value runs up to the next "/" and is read as the thread's
	 * trace id.
	 */
	private static final String TRACE_ID_STR = "/traceId:";

	/**
	 * Lower-cased substrings of thread names that isOutPrintThread hides. It is filled once by the
	 * static block and extended on every request from a system property; being a set, repeated
	 * names are not duplicated.
	 */
	static Set<String> excludeThreadNames = new HashSet<>(6);
	
	/**
	 * Comma-separated name fragments that get their own row in the state table when the
	 * monitor_threads property is not set.
	 */
	private static String DEFAULT_MONITOR_THREAD = "RpcRequest,MQ-rabbit-pool,http-request";

	private static List<String> monitorThreadList = new ArrayList<>();

	private static ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

	/**
	 * Background threads hidden by default; the monitor.hidden.threads property replaces the whole
	 * list rather than adding to it.
	 */
	private static final String HIDDEN_THREADS = System.getProperty("monitor.hidden.threads",
			"HistoricalDataClearService,ShardingMovingService,MsgJetSubscirbe,PKTempTableDBRegistryHeartbeatService,PKTempTableDBRegistryClearService");

	private static final String TD_SUF_TD = "</td><td>";
	private static final String LINK_CELL_PRE = "<td valign=top><a href=";
	private static final String LINK_CELL_SUF = "</a></td>&nbsp;";

	static {
		// Splitting "RpcRequest,MQ-rabbit-pool,http-request" gives three fragments, and each one
		// becomes a row key in outPrintState.
		String monitorThread = System.getProperty("monitor_threads", DEFAULT_MONITOR_THREAD);
		String[] threads = monitorThread.split(",");
		monitorThreadList.addAll(Arrays.asList(threads));
		excludeThreadNames.add("monitor-http");
		String[] split = HIDDEN_THREADS.split(",");
		for (String threadName : split) {
			excludeThreadNames.add(threadName);
		}
	}

	public ThreadDumpHandler(String context) {
		super(context);
	}

	@Override
	public void handle0(final HttpExchange exchange) throws IOException {
		// The property is read again on every request, so names added at runtime take effect
		// without a restart; names are only ever added here, never removed.
		String names = System.getProperty("monitor.exclude.threads");
		if (StringUtils.isNotEmpty(names)) {
			String[] split = names.split(",");
			for (String threadName : split) {
				excludeThreadNames.add(threadName);
			}
		}
		OperationContextCreator.getOrCreateForBos();
		boolean isWebNode = WebPortUtil.isWebNode();
		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		String handlerUrl = super.getInnerHandlerUrl();
		String proxyurl = params.get("proxyurl");

		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);

		outPrintTitle(out, params, proxyurl, handlerUrl, isWebNode);

		// Taken after the title is written, so the page header does not wait on the trace and span
		// lookups done for each thread.
		List<ThreadInfo> threads = getSortedThreadsInfo(proxyurl);

		outPrintDeadLock(out);

		outPrintState(threads, out);

		outPrintSearchBox(out, params, proxyurl, handlerUrl);

		outPrintStackTrace(threads, out, params, handlerUrl);
		out.close();
		String str = sw.toString();
		sw.close();
		// The body is buffered in full before headers go out, because sendResponseHeaders needs
		// the exact byte length of the UTF-8 encoding.
		byte[] bytes = str.getBytes("UTF-8");

		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void outPrintSearchBox(PrintWriter out, Map<String, String> params, String proxyurl, String uri) {
		String threadname = params.get("threadname");
		if (threadname == null) {
			threadname = "";
		}
		// Replaces a missing threadname with "", which the later filters treat as "no name filter"
		// because they test with isNotEmpty.
		params.put("threadname", threadname);
	}

	/**
	 * Counts threads by state for each monitored fragment. A thread whose name contains several
	 * fragments is counted in each matching row, and it lands in "others" only when it matches
	 * none. Row order follows HashMap iteration, so it is not fixed.
	 */
	private void outPrintState(List<ThreadInfo> threads, PrintWriter out) {
		Map<String, Integer[]> stats = new HashMap<>(4);
		stats.put("others", new Integer[] { 0, 0, 0, 0 });
		for (ThreadInfo t : threads) {
			boolean find = false;
			for (String monitorThread : monitorThreadList) {
				// Plain substring test, so "http-request" also matches a thread named
				// "http-request-pool-3".
				if (t.thread.getName().indexOf(monitorThread) >= 0) {
					Integer[] data = stats.get(monitorThread);
					if (data != null) {
						fillThreadStatData(data, t);
					} else {
						data = new Integer[] { 0, 0, 0, 0 };
						fillThreadStatData(data, t);
						stats.put(monitorThread, data);
					}
					find = true;
				}
			}
			if (!find) {
				Integer[] data = stats.get("others");
				fillThreadStatData(data, t);
			}
		}
		out.println("<table>");
		out.println("<tr>");
		out.println("<td></td><td>WAITING</td><td>RUNNABLE</td><td>BLOCKED</td><td>TIMED_WAITING</td>");
		for (Map.Entry<String, Integer[]> entry : stats.entrySet()) {
			String key = entry.getKey();
			Integer[] data = entry.getValue();
			out.println("<tr>");
			out.println("<td>" + key + "</td>" + "<td>" + data[0] + "</td>" + "<td>" + data[1] +
					"</td>" + "<td>" + data[2] + "</td>" +
					"<td>" + data[3] + "</td>");
			out.println("</tr>");
		}
		out.println("</tr>");
		out.println("</table>");
		out.println("<br/>");
	}

	/**
	 * Column order is WAITING, RUNNABLE, BLOCKED, TIMED_WAITING, matching the header cells;
	 * threads that are NEW or TERMINATED are not counted in any column.
	 */
	private void fillThreadStatData(Integer[] data, ThreadInfo t) {
		if (t.thread.getState() == Thread.State.WAITING) {
			data[0] = data[0] + 1;
		} else if (t.thread.getState() == Thread.State.RUNNABLE) {
			data[1] = data[1] + 1;
		} else if (t.thread.getState() == Thread.State.BLOCKED) {
			data[2] = data[2] + 1;
		} else if (t.thread.getState() == Thread.State.TIMED_WAITING) {
			data[3] = data[3] + 1;
		}
	}

	private void outPrintStackTrace(List<ThreadInfo> threads, PrintWriter out, Map<String, String> params, String uri) {

		String tlive = params.get("live");
		String tlivesize = params.get("livesize");
		String threadname = params.get("threadname");
		String dbThread = params.get("isDbThread");
		String traceIdParam = params.get("traceId");

		boolean isDbThread = dbThread == null ? false : dbThread.equals("true");

		// Default minimum stack depth for the "living" view. A non-numeric livesize falls back to
		// it rather than failing the request.
		int livesize = 18;
		if (tlivesize != null) {
			try {
				livesize = Integer.parseInt(tlivesize);
			} catch (Exception e) {
				livesize = 18;
			}
		}
		// Both "true" and "on" enable the filter, so a link's ?live=true and a checkbox's on value
		// behave the same.
		boolean live = "true".equals(tlive) || "on".equals(tlive);

		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		int lineno = 1;
		for (ThreadInfo t : threads) {

			String _threadName = t.threadname;

			StackTraceElement[] stes = t.stes;
			// Threads that have no stack array are skipped here, before isOutPrintThread reads
			// stes.length.
			if (stes == null) {
				continue;
			}

			boolean isOutThread = isOutPrintThread(t, threadname, isDbThread, livesize, live, traceIdParam);

			if (!isOutThread) {
				continue;
			}

			int pos = _threadName.indexOf(TIME_STR);
			String traceId = null;
			String showThreadName;

			StringBuilder sb = new StringBuilder();
			// Only a marker after index 0 counts. For example, "RpcRequest-1/time:<13
			// digits>/traceId:abc/x" displays as "RpcRequest-1" and yields traceId "abc".
			if (pos > 0) {
				showThreadName = _threadName.substring(0, pos);
				try {
					// Reads exactly 13 characters after the marker as epoch milliseconds. If they
					// are not numeric, the header text is dropped and the full raw name is shown
					// instead.
					long time = Long.parseLong(_threadName.substring(pos + TIME_STR.length(), pos + 13 + TIME_STR.length()));
					cal.setTimeInMillis(time);
					sb.append("[").append(Resources.getString("当前线程", "ThreadDumpHandler_0", "bos-monitor")).append("] ")
							.append(Resources.getString("启动时间", "ThreadDumpHandler_1", "bos-monitor")).append(" : ").append(formatter.format(cal.getTime()));
					sb.append(", ").append(Resources.getString("已运行", "ThreadDumpHandler_2", "bos-monitor")).append(" : ").append(now - time)
							.append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-monitor"));
				} catch (NumberFormatException e) {
					showThreadName = _threadName;
				}
				int traceIdPos = _threadName.indexOf(TRACE_ID_STR);
				if (traceIdPos > 0) {
					// The trace id is taken only from names that also carry a time marker, because
					// this lookup sits inside the pos > 0 branch.
					traceId = _threadName.substring(traceIdPos + TRACE_ID_STR.length()).split("/")[0];
				}
			} else {
				showThreadName = _threadName;
			}
			// The link reuses the raw thread name as the threadname filter, so clicking it narrows
			// the page to threads whose names contain that string.
			out.println("<a href=\"" + escapeHtml(UrlUtils.encodeProxy(uri + "?threadname=" + _threadName, params.get("proxyurl"))) + "\">" + (lineno++) + "_["
					+ escapeHtml(showThreadName) + "]</a><br>");
			if (traceId != null) {
				// Builds a link to the trace viewer, using the base URL from the configured system
				// property followed by /traces/ and the id.
				String url = System.getProperty(MonitorConfigKeys.KEY_ZIPKIN_URL) + "/traces/" + traceId;
				sb.append(", traceId=").append(escapeHtml(traceId)).append(",&nbsp;").append("<a href=\"").append(escapeHtml(url)).append("\">")
						.append(Resources.getString("查看调用链", "ThreadDumpHandler_4", "bos-monitor")).append("</a>");
			}
			if (sb.length() > 0) {
				out.print("&nbsp;&nbsp;");
				out.print(sb);
				out.println("<br>");
			}

			if (t.memspanStr.length() > 0) {
				out.print(t.memspanStr);
			}

			// Per-thread trace statistics are printed only for threads named with a time marker.
			if (pos > 0) {
				if (t.threadTraceStatistic != null && t.threadTraceStatistic.length() > 0) {
					out.println("&nbsp;&nbsp;[" + Resources.getString("线程统计", "ThreadDumpHandler_5", "bos-monitor") + "]<br>");
					out.println(t.threadTraceStatistic);
					out.println("<br>");
				}
			}
			// The stack header is printed only when a summary line was printed above, so it
			// separates the two sections; otherwise the frames follow the name link directly.
			if (sb.length() > 0) {
				out.print("&nbsp;&nbsp;[" + Resources.getString("线程堆栈", "ThreadDumpHandler_6", "bos-monitor") + "]<br>");
			}
			for (StackTraceElement ste : stes) {
				out.println("&nbsp;&nbsp;&nbsp;&nbsp;at  &nbsp;" + ste + "<br>");
			}
			out.println("<br>&nbsp;&nbsp;<br>");

		}
	}

	/**
	 * Filters run in this order: excluded names, the dump call itself, the name filter,
	 * abandoned-connection threads, proxy-handler stacks, the live depth check and finally the
	 * trace-id filter. The first failing test hides the thread. For example, with live on and
	 * livesize 18, a thread with 12 frames is hidden.
	 */
	static boolean isOutPrintThread(ThreadInfo t, String threadname, boolean isDbThread, int livesize,
			boolean live, String traceIdParam) {
		String _threadName = t.threadname;
		for (String exclude : excludeThreadNames) {
			if (_threadName.toLowerCase().contains(exclude.toLowerCase())) {
				return false;
			}
		}

		StackTraceElement[] stes = t.stes;
		if (stes.length > 0) {
			// Hides the thread serving this request, whose top frame is the dumpThreads call made
			// by Thread.getAllStackTraces.
			if (stes[0] != null && stes[0].toString().contains("Thread.dumpThreads")) {
				return false;
			}
		}

		if (StringUtils.isNotEmpty(threadname) && !_threadName.toLowerCase().contains(threadname.toLowerCase())) {
			return false;
		}

		if (_threadName.toLowerCase().contains("abandoned connection")) {
			return false;
		}

		// Any frame mentioning ProxyHandler hides the thread, so forwarded dump requests do not
		// show up in their own output.
		for (StackTraceElement ste : stes) {
			if (ste.toString().contains("ProxyHandler")) {
				return false;
			}
		}
		if ((live && stes.length < livesize)) {
			return false;
		}

		// The trace-id match is case-sensitive, unlike the name filters above.
		if (StringUtils.isNotEmpty(traceIdParam)) {
			if (!_threadName.contains(traceIdParam)) {
				return false;
			}
		}
		return true;
	}

	private List<ThreadInfo> getSortedThreadsInfo(String proxyurl) {
		// A point-in-time snapshot, so a thread may change state between this call and the state
		// counts taken later in outPrintState.
		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		ArrayList<ThreadInfo> threads = new ArrayList<>();

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		m.forEach((t, stes) -> {
			String threadName = t.getName();
			ThreadInfo threadInfo = new ThreadInfo(t.getName(), stes, t);
			String threadTraceStatistic = TraceStatistics.getThreadTraceStatistic(t);
			if (threadTraceStatistic.length() > 0) {
				threadInfo.threadTraceStatistic = threadTraceStatistic;
			}
			threads.add(threadInfo);
			// Maps each active instrumented span to its start time in milliseconds. Each span
			// becomes one HTML line with its start time, elapsed time, type and name, followed by
			// its tags.
			Map<MemSpan, Long> map = TracerImpl.getInstrumentMap(t);
			if (map != null) {
				map.forEach((k, v) -> {
					cal.setTimeInMillis(v);
					threadInfo.memspanStr.append("&nbsp;&nbsp;").append("[").append(Resources.getString("当前方法", "ThreadDumpHandler_7", "bos-monitor"))
					.append("] ").append(Resources.getString("开始时间", "ThreadDumpHandler_8", "bos-monitor")).append(" : ")
					.append(formatter.format(cal.getTime())).append(", ").append(Resources.getString("已执行", "ThreadDumpHandler_9", "bos-monitor"))
					.append(" : ").append((System.currentTimeMillis() - v)).append(Resources.getString("毫秒", "ThreadDumpHandler_10", "bos-monitor"))
					.append(", ").append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-monitor")).append(" : ").append(escapeHtml(String.valueOf(k.getType())))
					.append(".").append(escapeHtml(String.valueOf(k.getName())));
					Map<String, String> tags = k.tags();
					// A remoteUrl tag marks a call to another node, so the line gets a link to
					// that node's dump, filtered to RpcRequest threads carrying this thread's
					// trace id. The trace id is empty when the name has no marker.
					if (tags.containsKey("remoteUrl")) {
						int traceIdPos = threadName.indexOf(TRACE_ID_STR);
						String traceId = "";
						if (traceIdPos > 0) {
							traceId = threadName.substring(traceIdPos + TRACE_ID_STR.length()).split("/")[0];
						}
						threadInfo.memspanStr.append(getThreadDumpUrl(tags.get("remoteUrl"), traceId, proxyurl)).append("<br>");
					} else {
						threadInfo.memspanStr.append("<br>");
					}
					if (tags != null) {
						tags.forEach((tk, tv) -> {
							// service and remoteUrl are left out of the tag list: the first is not
							// shown and the second is already rendered as the link.
							if (!"service".equals(tk) && !"remoteUrl".equals(tk)) {
								threadInfo.memspanStr.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("[ ").append(escapeHtml(tk)).append(" ]: ")
								.append(escapeHtml(tv)).append("<br>");
							}
						});
					}
				});
			}
		});
		return sort(threads);
	}

	private String getThreadDumpUrl(String remoterUrl, String traceId, String proxyUrl) {
		StringBuilder sb = new StringBuilder();
		StringBuilder url = new StringBuilder("http:/");
		String[] split = remoterUrl.split(":");
		url.append(split[0]).append(":").append(getMonitorPort(remoterUrl)).append("/monitor0/threaddump?threadname=RpcRequest&traceId=").append(traceId);
		String encodeProxy = UrlUtils.encodeProxy(url.toString(), proxyUrl);
		sb.append("<a target='_blank' href=\"").append(escapeHtml(encodeProxy)).append("\">查询远程堆栈</a>");
		return sb.toString();
	}

	/**
	 * Returns null for null input and escapes the five HTML-significant characters, so names, tags
	 * and URLs cannot break the surrounding markup or attributes.
	 */
	static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	/**
	 * Returns the monitor port of the first cluster node whose IP appears in remoteUrl. If no node
	 * matches, or any node entry fails to parse, it uses the local configured port.
	 */
	private static String getMonitorPort(String remoteUrl) {
		Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
		try {
			for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
				String value = entry.getValue();
				NodeInfo nodeInfo = JSONUtils.cast(value, NodeInfo.class, true);
				if (remoteUrl.contains(nodeInfo.getIp())) {
					return nodeInfo.getMonitorPort();
				}
			}
		} catch (Exception e) {
			// default port
		}
		return MonitorConfig.getMonitorPort();
	}

	private void outPrintTitle(PrintWriter out, Map<String, String> params, String proxyurl, String uri, boolean isWebNode) {
		String ip = MonitorConfig.getNodeInfo().getIp();
		String title = Resources.getString("线程堆栈", "ThreadDumpHandler_12", "bos-monitor") + ":" + ip + "/" + Instance.getInstanceId();
		out.println("<title>" + title + "</title>");
		out.println("<center><h1>" + title + "</h1></center>");
		out.println("<tr>");
		out.println(
				LINK_CELL_PRE + "\"" + escapeHtml(UrlUtils.encodeProxy(uri + "?live=false", proxyurl)) + "\">All thread" + LINK_CELL_SUF);
		out.println(
				LINK_CELL_PRE + "\"" + escapeHtml(UrlUtils.encodeProxy(uri + "?live=true", proxyurl)) + "\">living thread" + LINK_CELL_SUF);

		// Web nodes get web-request links, and non-web nodes get service links; a combined web and
		// service instance satisfies both conditions and shows all of them.
		if (isWebNode || Instance.isWebMserviceInOne()) {
			out.println(LINK_CELL_PRE + "\"" + escapeHtml(UrlUtils.encodeProxy(uri + "?threadname=http-request-pool&live=false", proxyurl))
					+ "\">web request thread" + LINK_CELL_SUF);
			out.println(LINK_CELL_PRE + "\"" + escapeHtml(UrlUtils.encodeProxy(uri + "?threadname=http-request-pool&live=true", proxyurl))
					+ "\">living web request thread" + LINK_CELL_SUF);
		}
		// 非web节点或者集成web的一体机都需要打印服务入口
		if (!isWebNode || Instance.isWebMserviceInOne()) {
			out.println(LINK_CELL_PRE + "\"" + escapeHtml(UrlUtils.encodeProxy(uri + "?threadname=" + "RpcRequest" + "&live=false", proxyurl))
					+ "\">service thread" + LINK_CELL_SUF);
			out.println(LINK_CELL_PRE + "\"" + escapeHtml(UrlUtils.encodeProxy(uri + "?threadname=" + "RpcRequest" + "&live=true", proxyurl))
					+ "\">living service thread" + LINK_CELL_SUF);
		}
		out.println("</tr><br><br>");
	}

	private void outPrintDeadLock(PrintWriter out) {

		// The MXBean returns null when no threads are deadlocked, and that case is handled the
		// same as an empty array.
		long[] deadlockedThreads = mbean.findDeadlockedThreads();
		if (deadlockedThreads == null || deadlockedThreads.length == 0) {
			return;
		}
		out.println("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
		for (long threadId : deadlockedThreads) {
			java.lang.management.ThreadInfo threadInfo = mbean.getThreadInfo(threadId, Integer.MAX_VALUE);
			// The text is escaped before newlines and tabs are replaced, so the inserted <br> and
			// &nbsp; are not escaped themselves.
			String s = escapeHtml(threadInfo.toString());
			s = s.replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;").replaceAll("owned by",
					"owned by Thread ");
			out.println("Thread " + s);
			out.println("<br>");
		}
	}

	/**
	 * A bubble sort that only swaps neighbors, so it is stable. A marker-less name is moved behind
	 * a following timed name, and two timed names are ordered by ascending start value. For
	 * example, "a/time:2000" then "b/time:1000" swaps to put b first. A pair whose values fail to
	 * parse stays as it is.
	 */
	public static List<ThreadInfo> sort(List<ThreadInfo> threads) {
		ThreadInfo[] threadIfs = threads.toArray(new ThreadInfo[0]);
		int size = threadIfs.length;
		for (int i = 0; i < size; i++) {
			for (int j = 1; j < size - i; j++) {
				ThreadInfo threadIf1 = threadIfs[j - 1];
				ThreadInfo threadIf2 = threadIfs[j];
				String preName = threadIf1.threadname;
				String sufName = threadIf2.threadname;
				int prePos = preName.indexOf(TIME_STR);
				int sufPos = sufName.indexOf(TIME_STR);
				if (prePos < 0 && sufPos > 0) {
					ThreadInfo temp = threadIfs[j - 1];
					threadIfs[j - 1] = threadIfs[j];
					threadIfs[j] = temp;
				} else if (prePos > 0 && sufPos > 0) {
					try {
						// Here the value runs up to the next "/" instead of a fixed 13 characters,
						// so a name whose stamp is followed by other text still parses if that
						// text starts with "/".
						long l1 = Long.parseLong(preName.substring(prePos + TIME_STR.length()).split("/")[0]);
						long l2 = Long.parseLong(sufName.substring(sufPos + TIME_STR.length()).split("/")[0]);
						if (l1 > l2) {
							ThreadInfo temp = threadIfs[j - 1];
							threadIfs[j - 1] = threadIfs[j];
							threadIfs[j] = temp;
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		return Arrays.asList(threadIfs);
	}
}
