/*
 * Answers with this JVM's threads as JSON. Each thread's name and frames are filtered by the live,
 * traceId, threadname, key and excludeKey parameters. Each kept thread is then described with node
 * identity, trace statistics, fields parsed from its name and its open trace spans. Deadlocked
 * threads from ThreadMXBean are added as HTML-ready text, and all of it is written as one
 * AllThreadDumpInfo.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.monitor.thread.entity.KeyValueEntity;
import kd.bos.monitor.thread.entity.ThreadDumpInfo;
import kd.bos.monitor.thread.entity.ThreadInfo.MemSpanInfo;
import kd.bos.monitor.util.UriQuery;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 本节点的线程信息(json), 供newthreaddump与newremotethreaddump跨节点查询;
 * 类名含ProxyHandler, 处理本请求的线程与代理线程一样不出现在堆栈中
 */
public class NewThreadDumpProxyHandler extends AbstractHttpHandler {

	private static final ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// This runs on every request, adding the configured names to ThreadDumpHandler's shared
		// exclusion collection.
		String names = System.getProperty("monitor.exclude.threads");
		if (StringUtils.isNotEmpty(names)) {
			ThreadDumpHandler.excludeThreadNames.addAll(Arrays.asList(names.split(",")));
		}
		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		boolean live = "true".equals(params.get("live"));
		String threadname = params.get("threadname");
		String key = params.get("key");
		String excludeKey = params.get("excludeKey");
		NodeInfo node = MonitorConfig.getNodeInfo();
		// A new formatter is made per request, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Taken once, so every duration in the answer is measured from the same instant.
		long now = System.currentTimeMillis();

		List<ThreadDumpInfo> list = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			String name = thread.getName();
			ThreadInfo t = new ThreadInfo(name, entry.getValue(), thread);
			// The name plus one frame per line; key and excludeKey are case-sensitive substring
			// tests on this text.
			StringBuilder text = new StringBuilder(name);
			List<String> stack = new ArrayList<>();
			for (StackTraceElement ste : t.stes) {
				stack.add(ste.toString());
				text.append('\n').append(ste);
			}
			if (!ThreadDumpHandler.isOutPrintThread(t, null, false, 18, live, params.get("traceId"))
					|| !matchesName(name, threadname)
					|| StringUtils.isNotEmpty(key) && text.indexOf(key) < 0
					|| StringUtils.isNotEmpty(excludeKey) && text.indexOf(excludeKey) >= 0) {
				continue;
			}
			ThreadDumpInfo info = new ThreadDumpInfo();
			info.setIp(node.getIp());
			info.setAppName(node.getAppName());
			info.setShowThreadName(name);
			info.setStackTraceInfoList(stack);
			info.setThreadTraceStatList(TraceStatistics.getThreadTraceStatList(thread));
			// Because pos must be above 0, a name starting with /time: is not split. For example,
			// worker/time:1000/traceId:t1 with now 5000 shows name worker, duration 4000 and
			// traceId t1.
			int pos = name.indexOf("/time:");
			if (pos > 0) {
				// 平台的请求线程名: 名称/time:启动毫秒/traceId:xx/clientUrl:xx/...
				Map<String, String> fields = new HashMap<>();
				// Each segment splits at its first colon, and the first use of a key wins; a value
				// is cut at its first slash.
				for (String segment : name.substring(pos + 1).split("/")) {
					int colon = segment.indexOf(':');
					if (colon > 0) {
						fields.putIfAbsent(segment.substring(0, colon), segment.substring(colon + 1));
					}
				}
				try {
					// A missing or non-numeric time throws NumberFormatException, since parseLong
					// of null does too. That keeps the full name and sets no start or duration,
					// while the fields below are still set.
					long time = Long.parseLong(fields.get("time"));
					info.setShowThreadName(name.substring(0, pos));
					info.setStartTime(formatter.format(new Date(time)));
					info.setDuration(String.valueOf(now - time));
				} catch (NumberFormatException e) {
					// 非平台格式, 显示全名
				}
				info.setTraceId(fields.get("traceId"));
				info.setClientUrl(fields.get("clientUrl"));
				info.setUserName(fields.get("userName"));
				info.setTenantId(fields.get("tenantId"));
				info.setFormId(fields.get("formId"));
				info.setAction(fields.get("action"));
			}
			// Open spans are keyed to their start millis. Each becomes an entry with type.name,
			// start time, elapsed time and its tags.
			Map<kd.bos.trace.core.MemSpan, Long> spans = TracerImpl.getInstrumentMap(thread);
			if (spans != null) {
				spans.forEach((span, start) -> {
					MemSpanInfo memSpanInfo = new MemSpanInfo();
					memSpanInfo.setExecuteMethod(span.getType() + "." + span.getName());
					memSpanInfo.setMethodStartTime(formatter.format(new Date(start)));
					memSpanInfo.setMethodDuration(String.valueOf(now - start));
					List<KeyValueEntity> details = new ArrayList<>();
					span.tags().forEach((k, v) -> details.add(new KeyValueEntity(k, v)));
					memSpanInfo.setDetails(details);
					info.getMemSpanInfoList().add(memSpanInfo);
					// When several spans carry remoteUrl, the one the map yields last is kept.
					if (span.tags().containsKey("remoteUrl")) {
						info.setRemoteIPAndPort(span.tags().get("remoteUrl"));
					}
				});
			}
			list.add(info);
		}

		AllThreadDumpInfo all = new AllThreadDumpInfo();
		all.setThreadDumpInfoList(list);
		// This is null when no thread is deadlocked.
		long[] deadlockedThreads = mbean.findDeadlockedThreads();
		if (deadlockedThreads != null) {
			for (long threadId : deadlockedThreads) {
				// Integer.MAX_VALUE asks for the whole stack. The text is HTML-escaped before line
				// breaks and tabs become markup, so only the added tags stay live.
				String s = ThreadDumpHandler.escapeHtml(mbean.getThreadInfo(threadId, Integer.MAX_VALUE).toString());
				all.getDeadLockList().add("Thread " + s.replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;")
						.replaceAll("owned by", "owned by Thread ") + "<br>");
			}
		}
		writeJson(JSONUtils.toString(all), exchange);
	}

	/** threadname: 逗号分隔, 含其一即可(不区分大小写) */
	private static boolean matchesName(String name, String threadname) {
		if (StringUtils.isEmpty(threadname)) {
			return true;
		}
		// Empty parts are skipped, so a filter of only commas matches no thread; http,Kafka
		// matches KafkaConsumer-1.
		for (String part : threadname.split(",")) {
			if (!part.isEmpty() && name.toLowerCase().contains(part.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
