/*
 * Renders an HTML thread dump of the running JVM for a monitor HTTP endpoint. handle0 takes one
 * snapshot of all threads through getSortedThreadsInfo, which also attaches trace statistics and
 * in-flight instrumented spans to each thread. It then writes, in order, a title, any deadlock
 * report from the ThreadMXBean, a table of thread states per name group, and a filtered list of
 * stacks into one buffer that is sent as UTF-8. isOutPrintThread decides which stacks appear,
 * using the hidden-name set and the threadname, live and livesize query parameters. The monitored
 * and hidden name sets are static and built once from system properties when the class loads.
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

import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;
import kd.bos.util.resource.Resources;

public class ThreadDumpProxyHandler extends InnerHandler {
	
	/**
	 * Marker inside the names of monitored threads; outPrintStackTrace parses the 13 characters
	 * after it as epoch milliseconds.
	 */
	private static final String TIME_STR = "/time:";
	private static final String TRACE_ID_STR = "/traceId:";
	
	/**
	 * Name fragments matched by substring, so any thread whose name contains one is left out of
	 * the stack listing.
	 */
	private static Set<String> excludeThreadNames = new HashSet<String>(6);
	
	// 监控哪些线程，默认：RpcRequest 中间件，MQ-rabbit-pool MQ消息消费，http-request http请求执行
	private static String DEFAULT_MONITOR_THREAD = "RpcRequest,MQ-rabbit-pool,http-request";
	/**
	 * Name fragments that group threads in the state table; a thread whose name contains several
	 * fragments is counted under each of them.
	 */
	private static List<String> monitorThreadList = new ArrayList<>();
	private static ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

	/**
	 * Comma-separated list that can be overridden with the monitor.hidden.threads property; every
	 * entry goes into excludeThreadNames.
	 */
	private static final String HIDDEN_THREADS = System.getProperty("monitor.hidden.threads", "HistoricalDataClearService,ShardingMovingService,MsgJetSubscirbe,PKTempTableDBRegistryHeartbeatService,PKTempTableDBRegistryClearService");

	private static final String TD_SUF_TD = "</td><td>";

	static{
		// Setting monitor_threads replaces the default list instead of extending it; an empty
		// value splits into one empty fragment, which indexOf matches in every name.
		String monitorThread = System.getProperty("monitor_threads",DEFAULT_MONITOR_THREAD);
		String[] threads = monitorThread.split(",");
		monitorThreadList.addAll(Arrays.asList(threads));

		// Hides the monitor's own HTTP server threads from the listing.
		excludeThreadNames.add("monitor-http");

		String[] split = HIDDEN_THREADS.split(",");
		for(String threadName:split){
			excludeThreadNames.add(threadName);
		}

	}
	
	public 	ThreadDumpProxyHandler(String context) {
		super(context);
	}

	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		boolean isWebNode = WebPortUtil.isWebNode();
		Map<String,String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		String handlerUrl = super.getInnerHandlerUrl();
		String proxyurl = params.get("proxyurl");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		outPrintTitle(out,params,proxyurl,handlerUrl,isWebNode);
		// A single snapshot feeds both the state table and the stack list, so both describe the
		// same threads; the deadlock check queries the MXBean separately.
		List<ThreadInfo> threads = this.getSortedThreadsInfo();
		outPrintDeadLock(out);
		outPrintState(threads,out);
		outPrintSearchBox(out,params,proxyurl,handlerUrl);
		outPrintStackTrace(threads,out,params,handlerUrl);

		// Closing the PrintWriter before reading sw makes sure all written output is in the
		// string.
		out.close();
		String str = sw.toString();
		sw.close();
		// The content length comes from the encoded bytes rather than the character count, so
		// multi-byte characters are counted correctly.
		byte[] bytes = str.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void outPrintSearchBox(PrintWriter out, Map<String, String> params, String proxyurl,String uri) {
		String threadname = params.get("threadname");
		if (threadname == null) {
			threadname = "";
		}

	}

	// 输出各个业务线程的运行情况
	private void outPrintState(List<ThreadInfo> threads,PrintWriter out) {
		// 按monitorThreadList中的名称分组统计线程状态
		Map<String,Integer[]> stats = new HashMap<>(4);
		// 未匹配上的线程归入others
		stats.put("others",new Integer[]{0,0,0,0});
		// Each thread is tested against every group; a name such as "http-request-RpcRequest-1"
		// increments both the http-request and RpcRequest rows.
		for (ThreadInfo t : threads) {
			boolean find = false;
			for(String monitorThread : monitorThreadList){
				// 匹配上名称，则做统计
				if (t.thread.getName().indexOf(monitorThread) >= 0) {
					// A group's counters are created at its first match, so only groups that
					// contain at least one thread get a row.
					Integer[] data = stats.get(monitorThread);
					if(data != null){
						fillThreadStatData(data,t);
					} else{
						data = new Integer[]{0,0,0,0};
						fillThreadStatData(data,t);
						stats.put(monitorThread,data);
					}
					find = true;
				}
			}
			// The others row always exists because it is seeded before the loop.
			if(!find){
				Integer[] data = stats.get("others");
				fillThreadStatData(data,t);
			}
		}
		out.println("<table>");
		out.println("<tr>");
		// Column order matches array indices 0 to 3 as filled by fillThreadStatData.
		out.println("<td></td><td>WAITING"+TD_SUF_TD+"RUNNABLE"+TD_SUF_TD+"BLOCKED"+TD_SUF_TD+"TIMED_WAITING</td>");
		// Rows come out in HashMap iteration order, which is unspecified.
		stats.forEach((key,data) -> {
			out.println("<tr>");
			out.println("<td>"+key+TD_SUF_TD+data[0]+TD_SUF_TD+data[1]+TD_SUF_TD+data[2]+TD_SUF_TD+data[3]+"</td>");
			out.println("</tr>");
		});
		out.println("</tr>");
		out.println("</table>");
		out.println("<br/>");
	}
	
	/**
	 * NEW and TERMINATED threads are not counted, so a row's total can be smaller than the number
	 * of threads in its group.
	 */
	private void fillThreadStatData(Integer[] data, ThreadInfo t) {
		if (t.thread.getState() == Thread.State.WAITING) {
			data[0] = data[0]+1;
		} else if (t.thread.getState() == Thread.State.RUNNABLE) {
			data[1] = data[1]+1;
		} else if (t.thread.getState() == Thread.State.BLOCKED) {
			data[2] = data[2]+1;
		} else if (t.thread.getState() == Thread.State.TIMED_WAITING) {
			data[3] = data[3]+1;
		}
	}

	private void outPrintStackTrace(List<ThreadInfo> threads,PrintWriter out, Map<String, String> params, String uri) {
		String tlive = params.get("live");
		String tlivesize = params.get("livesize");
		String threadname = params.get("threadname");
		String dbThread = params.get("isDbThread");
		boolean isDbThread = dbThread == null ? false : dbThread.equals("true");
		// Minimum stack depth for the live filter; a missing or unparsable livesize falls back to
		// 18.
		int livesize = 18;
		if (tlivesize != null) {
			try {
				livesize = Integer.parseInt(tlivesize);
			} catch (Exception e) {
				livesize = 18;
			}
		}
		// live accepts "true" or "on", which is what an HTML checkbox submits.
		boolean live = "true".equals(tlive) || "on".equals(tlive);
        
		// now is read once, so every elapsed time in the page is measured from the same moment.
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int lineno = 1;
		for (ThreadInfo t : threads) {
			String _threadName = t.threadname;
			StackTraceElement[] stes = t.stes;
			boolean isOutThread = isOutPrintThread(t,threadname,isDbThread,livesize,live);
			if(!isOutThread){
				continue;
			}

			// The test is pos > 0 rather than >= 0, so a name that begins with the marker has no
			// prefix to show and is treated as unmonitored.
			int pos = _threadName.indexOf(TIME_STR);
			String showThreadName = null;
			String traceId = null;
			StringBuilder sb = new StringBuilder();
			if (pos > 0) { // 有加监控的线程，额外输出一下启动时间
				showThreadName = _threadName.substring(0, pos);
				try {
					// Example: for "worker/time:1234567890123/traceId:abc/x", pos is 6, so the
					// name shown is "worker", the start time is 1234567890123 and the traceId is
					// "abc".
					long time = Long.parseLong(_threadName.substring(pos + TIME_STR.length(), pos + 13 + TIME_STR.length()));
					cal.setTimeInMillis(time);
					sb.append("[").append(Resources.getString("当前线程","ThreadDumpHandler_0","bos-monitor")).append("] ").append(Resources.getString("启动时间","ThreadDumpHandler_1","bos-monitor")).append(" : ")
							.append(formatter.format(cal.getTime()));
					sb.append(", ").append(Resources.getString("已运行","ThreadDumpHandler_2","bos-monitor")).append(" : ").append((now - time)).append(Resources.getString("毫秒","ThreadDumpHandler_3","bos-monitor"));
				}catch(NumberFormatException e){
					// If the 13 characters are not a number, the full raw name is shown and no
					// start time is printed.
					showThreadName = _threadName;
				}

				// traceId取到其后的下一个/为止
				int traceIdPos = _threadName.indexOf(TRACE_ID_STR);
				if (traceIdPos > 0) {
					traceId = _threadName.substring(traceIdPos + TRACE_ID_STR.length()).split("/")[0];
				}
			} else {
				// 其他线程没有加监控，没法分析启动时间
				showThreadName = _threadName;
			}
			// The link asks this handler again, filtered by the full raw thread name; lineno
			// counts only the threads that are printed.
			out.println("<a href='" + escapeHtml(UrlUtils.encodeProxy(uri + "?threadname=" + _threadName,params.get("proxyurl"))) + "'>" + (lineno++) + "_[" + escapeHtml(showThreadName) + "]</a><br>");
			if (traceId != null) {
				String url = System.getProperty(MonitorConfigKeys.KEY_ZIPKIN_URL) + "/traces/" + traceId;
				sb.append(", traceId=").append(escapeHtml(traceId)).append(",&nbsp;").append("<a href='").append(escapeHtml(url)).append("'>").append(Resources.getString("查看调用链","ThreadDumpHandler_4","bos-monitor")).append("</a>");
			}
			if (sb.length() > 0) {
				out.print("&nbsp;&nbsp;");
				out.print(sb.toString());
				out.println("<br>");
			}
			// memspanStr was already escaped as it was built in getSortedThreadsInfo, so it is
			// printed as is.
			if (t.memspanStr.length() > 0) {
				out.print(t.memspanStr);
			}
			
			if (pos > 0) {
				// 有加监控才输出调用统计
				if (t.threadTraceStatistic != null && t.threadTraceStatistic.length() > 0) {
					out.println("&nbsp;&nbsp;[" + Resources.getString("线程统计","ThreadDumpHandler_5","bos-monitor") + "]<br>");
					out.println(t.threadTraceStatistic);
					out.println("<br>");
				}
			}
			
			// The stack label is shown only when a header line was printed above it.
			if (sb.length() > 0) {
				out.print("&nbsp;&nbsp;[" + Resources.getString("线程堆栈","ThreadDumpHandler_6","bos-monitor") + "]<br>");
			}
			for (StackTraceElement ste : stes) {
				out.println("&nbsp;&nbsp;&nbsp;&nbsp;at  &nbsp;" + escapeHtml(ste) + "<br>");
			}

			out.println("<br>&nbsp;&nbsp;<br>");
		}
	}

	private boolean isOutPrintThread(ThreadInfo t,String threadname,boolean isDbThread,int livesize,boolean live){
		String _threadName = t.threadname;
		for(String exclude : excludeThreadNames){
			if (_threadName.contains(exclude))
				return false;
		}
		StackTraceElement[] stes = t.stes;
		// Skips the thread that is taking this dump, whose top frame is the JVM's dumpThreads
		// call.
		if(stes.length > 0 && stes[0] != null && stes[0].toString().contains("Thread.dumpThreads")){
			return false;
		}
		// threadname filters by case-insensitive substring; an empty or missing value lets every
		// name through.
		if(StringUtils.isNotEmpty(threadname) && !_threadName.toLowerCase().contains(threadname.toLowerCase())){
			return false;
		}else if (_threadName.toLowerCase().contains("abandoned connection")) {
			return false;
		}else{
			for (StackTraceElement ste : stes) {
				// Any frame whose text contains ProxyHandler hides the whole thread, which removes
				// threads serving this handler.
				if (ste.toString().contains("ProxyHandler")) {
					return false;
				}
			}
		}
		// Live mode keeps only deep stacks; with livesize 18, a thread with 12 frames is skipped.
		if(live && stes.length<livesize){
			return false;
		}
		return true;
	}

	private List<ThreadInfo> getSortedThreadsInfo() {
		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		ArrayList<ThreadInfo> threads = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Map.Entry<Thread, StackTraceElement[]> entry : m.entrySet()) {
			Thread t = entry.getKey();
			ThreadInfo threadInfo = new ThreadInfo(t.getName(),entry.getValue(),t);
			// Only a non-empty statistic replaces the default "" held in ThreadInfo.
			String threadTraceStatistic = TraceStatistics.getThreadTraceStatistic(t);
			if(threadTraceStatistic.length() > 0)
				threadInfo.threadTraceStatistic = threadTraceStatistic;
			threads.add(threadInfo);
			
			// Maps each instrumented span that is still running on this thread to its start time
			// in milliseconds.
			Map<MemSpan, Long> map = TracerImpl.getInstrumentMap(t);
			if (map != null) {
				map.forEach((k,v) -> {
					cal.setTimeInMillis(v);
					threadInfo.memspanStr.append("&nbsp;&nbsp;")
							.append("[").append(Resources.getString("当前方法","ThreadDumpHandler_7","bos-monitor")).append("] ").append(" ").append(Resources.getString("开始时间","ThreadDumpHandler_8","bos-monitor")).append(" : ")
							.append(formatter.format(cal.getTime())).append(", ").append(Resources.getString("已执行","ThreadDumpHandler_9","bos-monitor")).append(" : ")
							.append((System.currentTimeMillis() - v)).append(Resources.getString("毫秒","ThreadDumpHandler_10","bos-monitor")).append(", ")
							.append(Resources.getString("执行方法","ThreadDumpHandler_11","bos-monitor")).append(" : ").append(escapeHtml(k.getType())).append(".").append(escapeHtml(k.getName())).append("<br>");

					Map<String, String> tags = k.tags();
					if (tags != null) {
						tags.forEach((tk,tv) -> {
							// The service tag is left out; all other tags are listed, each on its
							// own indented line.
							if (!"service".equals(tk)) {
								threadInfo.memspanStr.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
								.append("[ ").append(escapeHtml(tk)).append(" ]: ").append(escapeHtml(tv)).append("<br>");
							}
						});
					}
				});
			}
		}
		// ThreadDumpHandler.sort decides the final order of the threads.
		return ThreadDumpHandler.sort(threads);
	}
	
	private void outPrintTitle(PrintWriter out, Map<String, String> params, String proxyurl, String uri,boolean isWebNode) {
		String ip = MonitorConfig.getNodeInfo().getIp();
		String title = Resources.getString("线程堆栈","ThreadDumpHandler_12","bos-monitor") + ":" + ip + "/" + Instance.getInstanceId();
		out.println("<center><h1 id='"+ip+"'>" + title + "</h1></center>");
		out.println("<tr>");
		out.println("</tr><br><br>");
	}
	
	private void outPrintDeadLock(PrintWriter out) {
		// findDeadlockedThreads returns null when there is no deadlock, so both the null and the
		// empty case return without output.
		long[] deadlockedThreads = mbean.findDeadlockedThreads();
		if(deadlockedThreads == null || deadlockedThreads.length == 0)
			return;
		out.println("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
		for(long threadId : deadlockedThreads) {
			// Integer.MAX_VALUE asks the MXBean for the full stack depth.
			java.lang.management.ThreadInfo threadInfo = mbean.getThreadInfo(threadId, Integer.MAX_VALUE);
			String s = escapeHtml(threadInfo.toString());
			// Escaping runs first so the <br> and &nbsp; inserted afterwards stay real markup.
			s = s.replaceAll("\n", "<br>").replaceAll("\t","&nbsp;&nbsp;&nbsp;").replaceAll("owned by","owned by Thread ");
			out.println("Thread " + s);
			out.println("<br>");
		}
	}

	/**
	 * String.valueOf turns null into the text "null", so callers can pass any object, including
	 * stack frames.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
