/*
 * Runs log searches against Elasticsearch. query gathers the filter arguments, works out a time
 * window and has ESQueryBuilder build the JSON body. It posts that body to the index's _search
 * endpoint and maps each hit's _source onto a LogObject. The result carries the logs as data (code
 * 0), or a download link when there are too many (code 1). Any exception gives code -1.
 */
package kd.bos.monitor.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * Elasticsearch日志查询: 非空字段为term过滤, 关键字(空格分隔)匹配消息和堆栈, 按时间倒序;
 * 超过页面显示条数的结果写入临时文件, 返回下载链接
 */
public class ESLogQuery implements LogQuery {

	private static final String[] KEYWORD_FIELDS = { "message", "message2", "stacktrace", "stacktrace2" };

	// 页面最多显示的条数
	private static final int MAX_SHOW_ROWS = 1000;

	private static final int FILE_TIMEOUT_SECONDS = 3600;

	@Override
	public QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, int timeEndHourOffSet, int timeRangeMinutes,
			String keyword, String slowLogger, boolean isDefine, Date begin, Date end) {
		QueryResult result = new QueryResult();
		// Without the Elasticsearch URL nothing can be queried, so the method stops with code -1
		// and a message naming the missing property.
		String esUrl = System.getProperty(MonitorConfigKeys.KEY_ES_URL);
		if (StringUtils.isEmpty(esUrl)) {
			result.setCode(-1);
			result.setMessage(Resources.getString("请配置", "ESLogQuery_0", "bos-monitor") + MonitorConfigKeys.KEY_ES_URL);
			return result;
		}
		Map<String, String> filters = new LinkedHashMap<>();
		filters.put("appName", appName);
		filters.put("appId", appId);
		filters.put("opKey", opKey);
		filters.put("opMethod", opMethod);
		filters.put("formId", formId);
		filters.put("formName", formName);
		filters.put("className", className);
		filters.put("methodName", methodName);
		filters.put("instanceId", instanceId);
		filters.put("traceId", traceId);
		filters.put("userId", userId);
		filters.put("userName", userName);
		filters.put("tenantId", tenantId);
		filters.put("accountId", accountId);
		filters.put("level", level);
		// slowLogger only filters when it parses as true, case-insensitively. "false", null or any
		// other text puts null instead.
		filters.put("slowLogger", Boolean.parseBoolean(slowLogger) ? slowLogger : null);

		// With isDefine the caller's begin and end are used as given. Otherwise the window ends
		// timeEndHourOffSet hours before now, e.g. offset 2 at 10:00 ends at 08:00.
		Date endTime = isDefine ? end : new Date(System.currentTimeMillis() - timeEndHourOffSet * 3600000L);
		// The start is timeRangeMinutes before the end, e.g. 30 with an end of 08:00 gives 07:30.
		// The multiplication is done in long, so it can't overflow int.
		Date startTime = isDefine ? begin : new Date(endTime.getTime() - timeRangeMinutes * 60000L);
		// 没有关键字和traceId时最多查1个小时, 否则最多查 monitor.log.maxSearchRange 分钟
		long maxMinutes = StringUtils.isEmpty(keyword) && StringUtils.isEmpty(traceId) ? 60
				: Long.getLong(MonitorConfigKeys.KEY_SEARCH_MAX, Long.MAX_VALUE / 60000);
		// Only the start moves; the end stays. A 3-hour window without keyword or traceId becomes
		// the last 60 minutes before end. The default of Long.MAX_VALUE / 60000 keeps maxMinutes *
		// 60000 within a long, so an unset property means no limit.
		if (endTime.getTime() - startTime.getTime() > maxMinutes * 60000) {
			startTime = new Date(endTime.getTime() - maxMinutes * 60000);
		}
		// Runs of whitespace split the keywords, so "a   b" gives [a, b]. A null or blank keyword
		// passes null rather than an empty array.
		String[] keywords = keyword == null || keyword.trim().isEmpty() ? null : keyword.trim().split("\\s+");
		String postData = ESQueryBuilder.build(keywords, KEYWORD_FIELDS, filters, startTime, endTime, size, 0);
		String url = esUrl + (esUrl.endsWith("/") ? "" : "/") + System.getProperty(MonitorConfigKeys.KEY_ES_INDEX, "*") + "/_search";
		try {
			JSONArray hits = JSON.parseObject(post(url, postData)).getJSONObject("hits").getJSONArray("hits");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			List<LogObject> logs = new ArrayList<>();
			for (int i = 0; i < hits.size(); i++) {
				JSONObject source = hits.getJSONObject(i).getJSONObject("_source");
				LogObject log = source.toJavaObject(LogObject.class);
				// The @timestamp value replaces any time the _source mapping set, formatted in the
				// JVM's default time zone. A hit without @timestamp throws here and ends as code
				// -1.
				log.setTime(sdf.format(source.getDate("@timestamp")));
				logs.add(log);
			}
			if (logs.size() > MAX_SHOW_ROWS) {
				result.setCode(1);
				result.setMessage(saveFile(logs));
			} else {
				result.setCode(0);
				result.setData(logs);
			}
		} catch (Exception e) {
			result.setCode(-1);
			result.setMessage(String.valueOf(e));
			result.setUrl(url);
			result.setPostData(postData);
		}
		return result;
	}

	/**
	 * Returns the response text. Connecting may take up to 5 s and each read up to 60 s. Status
	 * 400 and above throws IOException with Elasticsearch's error body.
	 */
	private static String post(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(60000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode();
		try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			String text = in == null ? "" : CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
			if (code >= 400) {
				throw new IOException("Elasticsearch " + code + ": " + text);
			}
			return text;
		}
	}

	// 每条日志(制表符分隔): 时间 级别 节点 应用 traceId 用户 租户 帐套 代码位置 消息和堆栈; 返回下载链接
	private static String saveFile(List<LogObject> logs) {
		StringBuilder sb = new StringBuilder();
		for (LogObject log : logs) {
			// Null columns become empty strings. The code location is concatenated first, though,
			// so missing parts show as "null.null(null)".
			sb.append(Stream.of(log.getTime(), log.getLevel(), log.getInstanceId(), log.getAppId(), log.getTraceId(),
					log.getUserName(), log.getTenantId(), log.getAccountId(),
					log.getClassName() + "." + log.getMethodName() + "(" + log.getLine() + ")",
					LogQueryHandler.getMessageAndStacktrace(log)).map(v -> v == null ? "" : v).collect(Collectors.joining("\t")));
			sb.append("\r\n");
		}
		String fileName = "log_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
		String id = CacheFactory.getCommonCacheFactory().getTempFileCache().save(fileName,
				new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), FILE_TIMEOUT_SECONDS);
		return "download?id=" + id;
	}
}
