/*
 * Serves an HTML log search page: it reads filter parameters from the request, checks an optional
 * explicit date range, and fills a page template's placeholders with escaped values and select
 * widgets. When the request carries any parameters, it also runs the query from LogQueryFactory
 * and renders the returned rows as a table. All output is buffered in a StringWriter and sent with
 * one writeHtml call per request, on early exits too. The public static helpers merge the split
 * message, stack trace and user fields of a LogObject for display.
 */
package kd.bos.monitor.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContextCreator;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.log.htmlcomponent.OptionsBuilder;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * Holds no per-request fields: every filter value lives in locals of handle0 and is passed down to
 * render and the render helpers as arguments.
 */
public final class LogQueryHandler extends AbstractHttpHandler {

	/**
	 * Used when size is absent or not an integer, and equal to the first value offered by the size
	 * select built in renderSize.
	 */
	private static int DEFAULT_SIZE = 100;

	/**
	 * Every branch of render replaces this placeholder exactly once, through renderResult,
	 * renderError or renderEmpty.
	 */
	private static final String RESULT = "{result}";

	private static final String DIV_SUF = "</div>";

	/**
	 * Replaced together with RESULT by the same three helpers, with an empty string whenever no
	 * table is shown.
	 */
	private static final String ROW_COUNT = "{rowCount}";

	/**
	 * Only a missing key yields the default; a key sent with an empty value stays an empty string.
	 */
	private String getParam(Map<String, String> params, String key, String def) {
		String value = params.get(key);
		if (value == null) {
			return def;
		}
		return value;
	}

	/**
	 * Falls back to the default both when the key is missing and when parsing fails, so "abc"
	 * gives def while "500" gives 500; negative numbers are accepted as they are.
	 */
	private int getIntParam(Map<String, String> params, String key, int def) {
		String value = params.get(key);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (Exception ex) {
				return def;
			}
		}
		return def;
	}

	// escapes text before it is written into the html page
	private static String escapeHtml(String value) {
		// The ampersand must be replaced first, or the entities made by the later replacements
		// would be escaped again; "<" becomes "&lt;" and not "&amp;lt;". The argument must not be
		// null, which is why callers wrap values in nullAsEmpty.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public void handle0(HttpExchange exchange) throws IOException {

		// When this returns true, handling stops here before anything is written by this method.
		boolean disable = ClassicTo404.redirectTo404(exchange);
		if (disable)
			return;

		// make sure an operation context exists before the log query runs
		OperationContextCreator.getOrCreateForBos();

		// Every exit path below flushes this writer and passes its whole text to writeHtml, so the
		// response is always sent in one piece.
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);

		Map<String, String> params = getParams(exchange, false);
		String appName = getParam(params, "appName", "");
		String opKey = getParam(params, "opKey", "");
		String opMethod = getParam(params, "opMethod", "");
		String formId = getParam(params, "formId", "");
		String formName = getParam(params, "formName", "");
		String appId = getParam(params, "appId", "");
		String className = getParam(params, "className", "");
		String methodName = getParam(params, "methodName", "");
		String instanceId = getParam(params, "instanceId", "");
		String traceId = getParam(params, "traceId", "");
		String tenantId = getParam(params, "tenantId", "");
		String accountId = getParam(params, "accountId", "");
		String userId = getParam(params, "userId", "");
		String userName = getParam(params, "userName", "");
		String keyword = getParam(params, "keyword", "");
		String beginDateRange = getParam(params,"beginDateRange", "");
		String endDateRange = getParam(params,"endDateRange", "");
		// A checked HTML checkbox submits "on", so only that value (in any case) becomes "true";
		// the default "false", an absent box and even a literal "true" all become "false".
		String slowLogger = getParam(params, "slowLogger", "false");
		if(slowLogger.equalsIgnoreCase("on"))
			slowLogger = String.valueOf(true);
		else
			slowLogger = String.valueOf(false);
		String isDefine = getParam(params, "isDefineTimeRange", String.valueOf(false));
		if(isDefine.equalsIgnoreCase("on"))
			isDefine = String.valueOf(true);
		else
			isDefine = String.valueOf(false);
		String level = getParam(params, "level", "");
		// The size, end offset and range fall back to 100 rows, offset 0 and 60 minutes.
		int size = getIntParam(params, "size", DEFAULT_SIZE);
		int timeEndHourOffSet = getIntParam(params, "timeEndHourOffSet", 0);
		int timeRangeMinutes = getIntParam(params, "timeRangeMinutes", 60);

		// Only an explicit range is checked: both ends must parse, and begin may equal end but not
		// come after it; each failure writes a plain message and stops before the template is
		// loaded.
		boolean definedTimeRange = Boolean.parseBoolean(isDefine);
		if (definedTimeRange) {
			Date begin = parseDate(beginDateRange);
			Date end = parseDate(endDateRange);

			if (begin == null || end == null) {
				out.println("please fill in the correct time.");
				out.flush();
				writeHtml(sw.toString(), exchange);
				return;
			}

			if (begin.after(end)) {
				out.println("End time must be greater than start time.");
				out.flush();
				writeHtml(sw.toString(), exchange);
				return;
			}
		}
		// If the template cannot be read, a plain-text message is sent in place of the page.
		final String template;
		try {
			template = loadTemplate();
		}catch (Exception e) {
			out.println("Can't load html template.");
			out.flush();
			writeHtml(sw.toString(), exchange);
			return;
		}
		// A request with no parameters at all, such as a first visit, renders the empty form
		// without running a query.
		String html = render(params.isEmpty(),template, appName, appId, opKey, opMethod, formId, formName, className, methodName, instanceId, traceId, userId, userName, tenantId, accountId,
				level, size, timeEndHourOffSet, timeRangeMinutes,keyword,slowLogger,definedTimeRange,beginDateRange,endDateRange);

		out.print(html);
		out.flush();

		writeHtml(sw.toString(), exchange);
	}

	private String render(boolean empty, String template, String appName, String appId, String opKey, String opMethod, String formId, String formName, String className, String methodName,
						  String instanceId, String traceId, String userId, String userName, String tenantId, String accountId, String level, int size, int timeEndHourOffSet, int timeRangeMinutes,String keyword,String slowLogger,boolean isDefine,String beginDateRange,String endDateRange) {

		String notice = null;
		String debug = null;

		// Each filter value is echoed back into the form, so it is HTML-escaped before it replaces
		// its placeholder.
		template = template.replace("{appName}", escapeHtml(appName));
		template = template.replace("{appId}", escapeHtml(appId));
		template = template.replace("{opKey}", escapeHtml(opKey));
		template = template.replace("{opMethod}", escapeHtml(opMethod));
		template = template.replace("{formId}", escapeHtml(formId));
		template = template.replace("{formName}", escapeHtml(formName));
		template = template.replace("{className}", escapeHtml(className));
		template = template.replace("{methodName}", escapeHtml(methodName));
		template = template.replace("{instanceId}", escapeHtml(instanceId));
		template = template.replace("{traceId}", escapeHtml(traceId));
		template = template.replace("{keyword}", escapeHtml(keyword));
		template = template.replace("{userId}", escapeHtml(userId));
		template = template.replace("{userName}", escapeHtml(userName));
		template = template.replace("{tenantId}", escapeHtml(tenantId));
		template = template.replace("{accountId}", escapeHtml(accountId));
		// Restores the checkbox state so that a reloaded page shows the boxes as they were
		// submitted.
		template = template.replace("{slowLoggerChecked}", Boolean.parseBoolean(slowLogger) ? "checked='checked'" : "");
		template = template.replace("{isDefineChecked}", isDefine ? "checked='checked'" : "");

		// Each of these placeholders is replaced by the markup from OptionsBuilder.render, built
		// from a label, the field name, the current value and a flat value/label array; numbers
		// are turned into strings with "" + n to match the array entries.
		template = template.replace("{level}", renderLevel(template, level));
		template = template.replace("{size}", renderSize(template, "" + size));
		template = template.replace("{timeEndHourOffSet}", renderTimeEndHourOffSet(template, "" + timeEndHourOffSet));
		template = template.replace("{timeRangeMinutes}", renderTimeRangeMinutes(template, "" + timeRangeMinutes));

		// The date fields are echoed in the form they were submitted in, "T" included, and not in
		// their parsed form.
		template = template.replace("{beginDateRange}", escapeHtml(beginDateRange));
		template = template.replace("{endDateRange}", escapeHtml(endDateRange));

		// The query only runs on the non-empty path; the empty path leaves a blank result and no
		// notice or debug text.
		if (empty) {
			template = renderEmpty(template, "");
		} else {
			LogQuery query = LogQueryFactory.getLogQuery();
			// The dates are parsed again here and passed even when isDefine is false; an empty or
			// unparsable field reaches the query as null.
			QueryResult result = query.query(appName, appId, opKey, opMethod, formId, formName, className, methodName, instanceId, traceId, userId, userName, tenantId, accountId, level, size,
					timeEndHourOffSet, timeRangeMinutes,keyword,slowLogger,isDefine,parseDate(beginDateRange),parseDate(endDateRange));

			// Code 0 renders the rows, -1 shows the message as an error, and any other code shows
			// an empty result plus a notice that uses the message as a download link.
			if (result.getCode() == 0) {
				template = renderResult(template, result.getData());
			} else if (result.getCode() == -1) {
				template = renderError(template, result.getMessage());
			} else {
				template = renderEmpty(template, "");
				// The message is escaped before it becomes the href, since it comes from the query
				// result.
				notice = "<span>"+ Resources.getString("由于查询数据量太大，请下载日志查看", "LogQueryHandler_0", "bos-monitor")+"："+ "<span><a href='" + escapeHtml(String.valueOf(result.getMessage())) + "' target='_blank'>"+Resources.getString("链接", "LogQueryHandler_1", "bos-monitor")+"</a>";
			}

			// The debug block appears only when the result has a URL, and it prints the escaped
			// post data, with a null value shown as "null" by String.valueOf.
			if (result.getUrl() != null) {
				debug = "<br/><div>---------debug info--------</div><div>post data is:</div><div>" + escapeHtml(String.valueOf(result.getPostData())) + "</div>";
			}

		}

		if (!empty) {
			// The reminder notice is set only when no download-link notice exists and both keyword
			// and traceId are empty.
			if (notice == null && StringUtils.isEmpty(keyword) && StringUtils.isEmpty(traceId)) {
				if (timeRangeMinutes > 60) {
					timeRangeMinutes = 60;
				}
				notice = Resources.getString("提示", "LogQueryHandler_64", "bos-monitor") + ": " + Resources.getString("没有输入关键字搜索", "LogQueryHandler_2", "bos-monitor") + "，" + Resources.getString("最多只显示1个小时的日志", "LogQueryHandler_3", "bos-monitor");
			}
		}

		// Notice and debug are substituted last and are inserted as raw markup; a null value
		// becomes an empty string.
		template = template.replace("{notice}", notice == null ? "" : notice);
		template = template.replace("{debug}", debug == null ? "" : debug);

		return template;
	}

	/**
	 * String.valueOf turns a null message into the text "null" before escaping, so escapeHtml
	 * never receives null.
	 */
	private String renderError(String template, String message) {
		String result = "<div class='error'>" + escapeHtml(String.valueOf(message)) + "</div>";
		template = template.replace(RESULT, result);
		template = template.replace(ROW_COUNT, "");
		return template;
	}

	/**
	 * The message is inserted without escaping; every call in this class passes an empty string.
	 */
	private String renderEmpty(String template, String message) {
		String result = "<div class='empty'>" + message + "</div>";
		template = template.replace(RESULT, result);
		template = template.replace(ROW_COUNT, "");
		return template;
	}

	/**
	 * Accepts the HTML datetime-local form yyyy-MM-ddTHH:mm by turning each "T" into a space
	 * before parsing with yyyy-MM-dd HH:mm. An empty or unparsable value returns null, which
	 * handle0 treats as invalid input and the query receives as an absent bound. A new formatter
	 * is created on each call, so no formatter state is shared between requests.
	 */
	private Date parseDate(String date){
		if(StringUtils.isEmpty(date)){
			return null;
		}else{
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				return sdf.parse(date.replaceAll("T"," "));
			}catch (ParseException e){
				return null;
			}
		}
	}

	private String loadTemplate() throws IOException {
		return TemplateUtil.loadTemplate("/bos-monitor/log/logquery.template");
	}

	/**
	 * A null or empty list produces no table, only the zero-row text; otherwise the rows are
	 * wrapped in a table element and the count of logs fills ROW_COUNT.
	 */
	private String renderResult(String template, List<LogObject> logs) {
		StringBuilder builder = new StringBuilder();
		if (logs != null && logs.size() > 0) {
			builder.append("<table class=\"table\">");
			renderLogTable(builder, logs);
			builder.append("</table>");
			template = template.replace(ROW_COUNT, Resources.getString("共", "LogQueryHandler_4", "bos-monitor") + String.valueOf(logs.size()) + Resources.getString("条", "LogQueryHandler_5", "bos-monitor"));
		} else {
			template = template.replace(ROW_COUNT, Resources.getString("没有数据", "LogQueryHandler_6", "bos-monitor") + ", " + Resources.getString("共0条", "LogQueryHandler_7", "bos-monitor"));
		}

		String result = builder.toString();
		template = template.replace(RESULT, result);

		return template;
	}

	/**
	 * The array alternates option value and label; the leading empty value stands for all levels,
	 * meaning no level filter.
	 */
	private String renderLevel(String template, String level) {
		OptionsBuilder optionsBuilder = new OptionsBuilder("Level", "level", level, new String[] { "", Resources.getString("所有", "LogQueryHandler_8", "bos-monitor"), "INFO", "INFO", "DEBUG", "DEBUG", "WARN", "WARN",
				"ERROR", "ERROR" });
		return optionsBuilder.render();
	}

	/**
	 * Offers 100, 500, 1000, 2000 and 5000 rows, with each value used as its own label.
	 */
	private String renderSize(String template, String size) {
		OptionsBuilder optionsBuilder = new OptionsBuilder(Resources.getString("条数", "LogQueryHandler_9", "bos-monitor"), "size", size, new String[] { "100", "100", "500", "500", "1000", "1000", "2000",
				"2000", "5000", "5000" });
		return optionsBuilder.render();
	}

	/**
	 * Values are in minutes, from 15 up to 2880, which is 48 hours.
	 */
	private String renderTimeRangeMinutes(String template, String timeRangeMinutes) {
		OptionsBuilder optionsBuilder = new OptionsBuilder(Resources.getString("时间范围", "LogQueryHandler_10", "bos-monitor"), "timeRangeMinutes", timeRangeMinutes,
				new String[] { "15", Resources.getString("15分钟", "LogQueryHandler_11", "bos-monitor"), "30", Resources.getString("30分钟", "LogQueryHandler_12", "bos-monitor"), "60",
						Resources.getString("1小时", "LogQueryHandler_13", "bos-monitor"), "120", Resources.getString("2小时", "LogQueryHandler_14", "bos-monitor"), "240",
						Resources.getString("4小时", "LogQueryHandler_15", "bos-monitor"), "480", Resources.getString("8小时", "LogQueryHandler_16", "bos-monitor"), "1440",
						Resources.getString("24小时", "LogQueryHandler_17", "bos-monitor"), "2880", Resources.getString("48小时", "LogQueryHandler_18", "bos-monitor") });
		return optionsBuilder.render();
	}

	/**
	 * Values count hours back from now: single hours from 0 to 24, then whole days up to 240 hours
	 * (10 days).
	 */
	private String renderTimeEndHourOffSet(String template, String timeEndHourOffSet) {
		OptionsBuilder optionsBuilder = new OptionsBuilder(Resources.getString("当前时间", "LogQueryHandler_19", "bos-monitor"), "timeEndHourOffSet", timeEndHourOffSet, new String[] { "0", Resources.getString("当前时间", "LogQueryHandler_20", "bos-monitor"), "1", Resources.getString("往前1小时", "LogQueryHandler_21", "bos-monitor"), "2", Resources.getString("往前2小时", "LogQueryHandler_22", "bos-monitor"), "3", Resources.getString("往前3小时", "LogQueryHandler_23", "bos-monitor"), "4", Resources.getString("往前4小时", "LogQueryHandler_24", "bos-monitor"), "5", Resources.getString("往前5小时", "LogQueryHandler_25", "bos-monitor"), "6", Resources.getString("往前6小时", "LogQueryHandler_26", "bos-monitor"), "7", Resources.getString("往前7小时", "LogQueryHandler_27", "bos-monitor"), "8", Resources.getString("往前8小时", "LogQueryHandler_28", "bos-monitor"), "9", Resources.getString("往前9小时", "LogQueryHandler_29", "bos-monitor"), "10", Resources.getString("往前10小时", "LogQueryHandler_30", "bos-monitor"), "11", Resources.getString("往前11小时", "LogQueryHandler_31", "bos-monitor"), "12", Resources.getString("往前12小时", "LogQueryHandler_32", "bos-monitor"), "13", Resources.getString("往前13小时", "LogQueryHandler_33", "bos-monitor"), "14", Resources.getString("往前14小时", "LogQueryHandler_34", "bos-monitor"), "15", Resources.getString("往前15小时", "LogQueryHandler_35", "bos-monitor"), "16", Resources.getString("往前16小时", "LogQueryHandler_36", "bos-monitor"), "17", Resources.getString("往前17小时", "LogQueryHandler_37", "bos-monitor"), "18", Resources.getString("往前18小时", "LogQueryHandler_38", "bos-monitor"), "19", Resources.getString("往前19小时", "LogQueryHandler_39", "bos-monitor"), "20", Resources.getString("往前20小时", "LogQueryHandler_40", "bos-monitor"), "21", Resources.getString("往前21小时", "LogQueryHandler_41", "bos-monitor"), "22", Resources.getString("往前22小时", "LogQueryHandler_42", "bos-monitor"), "23", Resources.getString("往前23小时", "LogQueryHandler_43", "bos-monitor"), "24", Resources.getString("往前24小时", "LogQueryHandler_44", "bos-monitor"), "48", Resources.getString("往前2天", "LogQueryHandler_45", "bos-monitor"), "72", Resources.getString("往前3天", "LogQueryHandler_46", "bos-monitor"), "96", Resources.getString("往前4天", "LogQueryHandler_47", "bos-monitor"), "120", Resources.getString("往前5天", "LogQueryHandler_48", "bos-monitor"), "144", Resources.getString("往前6天", "LogQueryHandler_49", "bos-monitor"), "168", Resources.getString("往前7天", "LogQueryHandler_50", "bos-monitor"), "192", Resources.getString("往前8天", "LogQueryHandler_51", "bos-monitor"), "216", Resources.getString("往前9天", "LogQueryHandler_52", "bos-monitor"), "240", Resources.getString("往前10天", "LogQueryHandler_53", "bos-monitor") });
		return optionsBuilder.render();
	}

	public static String getClassMethodLine(LogObject log) {
		return log.getClassName() + "\r\n" + log.getMethodName() + "(" + log.getLine() + "):" + log.getLevel();
	}

	private static String[] columns = { Resources.getString("时间", "LogQueryHandler_54", "bos-monitor"), Resources.getString("节点", "LogQueryHandler_55", "bos-monitor")+"Id", "traceId", Resources.getString("用户", "LogQueryHandler_56", "bos-monitor"), Resources.getString("租户", "LogQueryHandler_57", "bos-monitor")+"&"+ Resources.getString("帐套", "LogQueryHandler_58", "bos-monitor"), Resources.getString("代码位置", "LogQueryHandler_59", "bos-monitor"),
			Resources.getString("消息", "LogQueryHandler_60", "bos-monitor"),

	};

	/**
	 * Cell values are wrapped in pre elements so that the "\r\n" separators between paired fields
	 * show as line breaks.
	 */
	private static final String XMP_PRE = "<pre>";

	private static final String XMP_SUF = "</pre>";

	private static final String TD_SUF = "</td>";

	private String nullAsEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Writes the header and body only; renderResult adds the enclosing table tags. The header
	 * defines ten columns, and each row writes ten cells in the same order, so a new column must
	 * be added in both places.
	 */
	private void renderLogTable(StringBuilder builder, List<LogObject> logs) {

		builder.append("<thead>");

		builder.append("<tr>");
		builder.append("<th class='time'>time</th>");
		builder.append("<th class='instanceId'>instanceId</th>");
		builder.append("<th class='appId'>appId</th>");
		builder.append("<th class='traceId'>traceId</th>");
		builder.append("<th class='user'>user</th>");
		builder.append("<th class='tenantAccount'>").append(Resources.getString("租户", "LogQueryHandler_61", "bos-monitor")).append("&").append(Resources.getString("帐套", "LogQueryHandler_62", "bos-monitor")).append("</th>");
		builder.append("<th class='opKey'>opKey&opMethod</th>");
		builder.append("<th class='formId'>formId&formName</th>");
		builder.append("<th class='code'>").append(Resources.getString("代码位置", "LogQueryHandler_63", "bos-monitor")).append("</th>");
		builder.append("<th class='message'>message</th>");
		builder.append("</tr>");

		builder.append("</thead>");

		builder.append("<tbody>");

		for (LogObject log : logs) {
			builder.append("<tr>");
			builder.append("<td class='time'>");
			if (log.getTime() != null) {
				// The time string is expected to hold a space between its date part and its time
				// part, which are shown on two lines of the cell.
				String[] times = log.getTime().split(" ");
				builder.append(XMP_PRE).append(escapeHtml(nullAsEmpty(times[0]))).append("\r\n").append(escapeHtml(nullAsEmpty(times[1]))).append(XMP_SUF);
			}
			builder.append(TD_SUF);
			builder.append("<td class='instanceId'>").append(XMP_PRE).append(escapeHtml(nullAsEmpty(log.getInstanceId()))).append(XMP_SUF).append(TD_SUF);
			builder.append("<td class='appId'>").append(XMP_PRE).append(escapeHtml(nullAsEmpty(log.getAppId()))).append(XMP_SUF).append(TD_SUF);
			builder.append("<td class='traceId'>").append(XMP_PRE).append(escapeHtml(nullAsEmpty(log.getTraceId()))).append(XMP_SUF).append(TD_SUF);
			builder.append("<td class='user'>").append(XMP_PRE).append(escapeHtml(nullAsEmpty(getUserInfo(log)))).append(XMP_SUF).append(TD_SUF);
			builder.append("<td class='tenantAccount'>").append(XMP_PRE).append(escapeHtml(nullAsEmpty(log.getTenantId()))).append("\r\n").append(escapeHtml(nullAsEmpty(log.getAccountId()))).append(XMP_SUF).append(TD_SUF);
			builder.append("<td class='opKey'>").append(XMP_PRE).append(escapeHtml(nullAsEmpty(log.getOpKey()))).append("\r\n").append(escapeHtml(nullAsEmpty(log.getOpMethod()))).append(XMP_SUF).append(TD_SUF);
			builder.append("<td class='formId'>").append(XMP_PRE).append(escapeHtml(nullAsEmpty(log.getFormId()))).append("\r\n").append(escapeHtml(nullAsEmpty(log.getFormName()))).append(XMP_SUF).append(TD_SUF);
			// Needs no nullAsEmpty because getClassMethodLine always returns a string.
			builder.append("<td class='code'>").append(XMP_PRE).append(escapeHtml(getClassMethodLine(log))).append(XMP_SUF).append(TD_SUF);
			// The merged text may be null, so it is escaped only when present.
			builder.append("<td class='message'>").append(XMP_PRE).append(escapeHtmlOrNull(getMessageAndStacktrace(log))).append(XMP_SUF).append(TD_SUF);
			builder.append("</tr>");
		}

		builder.append("</tbody>");
	}

	private String escapeHtmlOrNull(String text) {
		return text == null ? null : escapeHtml(text);
	}

	/**
	 * An empty message yields the stack trace alone (possibly null), and a message containing
	 * "Caused by" is returned without the trace. A trace that already contains the message is
	 * returned alone to avoid showing it twice, so message "boom" with trace "Exception: boom ..."
	 * gives only the trace. Otherwise the message and the trace are joined with "\r\n".
	 */
	public static String getMessageAndStacktrace(LogObject log) {

		String message = getMessage(log);
		String stacktrace = getStacktrace(log);

		if (StringUtils.isEmpty(message))
			return stacktrace;

		if (message.contains("Caused by"))
			return message;

		if (StringUtils.isNotEmpty(stacktrace)) {
			if (stacktrace.contains(message))
				return stacktrace;
			else
				return message + "\r\n" + stacktrace;
		}

		return message;
	}

	/**
	 * Joins the two message parts with no separator, so "abc" and "def" give "abcdef"; a single
	 * present part is returned alone, and two absent parts give null.
	 */
	public static String getMessage(LogObject log) {

		String message = log.getMessage();
		String message2 = log.getMessage2();

		if (message == null)
			return message2;

		if (message2 != null)
			return message + message2;
		else
			return message;
	}

	/**
	 * Joins the two stack-trace parts in the same way as getMessage: plain concatenation, a single
	 * present part, or null when both are absent.
	 */
	public static String getStacktrace(LogObject log) {

		String stacktrace = log.getStacktrace();
		String stacktrace2 = log.getStacktrace2();

		if (stacktrace == null)
			return stacktrace2;

		if (stacktrace2 != null)
			return stacktrace + stacktrace2;
		else
			return stacktrace;
	}

	/**
	 * With a user name, the result is the name followed by "\r\n" and the id when an id is
	 * present, so "u" and "7" give "u\r\n7". Without a name, the id is returned as it is, possibly
	 * null, which renderLogTable turns into an empty string.
	 */
	public static String getUserInfo(LogObject log) {

		if (StringUtils.isNotEmpty(log.getUserName())) {
			return log.getUserName() + (StringUtils.isEmpty(log.getUserId()) ? "" : ("\r\n" + log.getUserId()));
		} else {
			return log.getUserId();
		}

	}

}
