/*
 * Carries one log entry. fastjson fills it from a hit's _source by property name, and ESLogQuery
 * then overwrites time from @timestamp. Every field is a String, and it stays null when the
 * document lacks that field. The export in ESLogQuery reads time, level, instanceId, appId,
 * traceId, userName, tenantId, accountId, className, methodName and line. It also reads the
 * message text through LogQueryHandler.
 */
package kd.bos.monitor.log;

/**
 * 一条日志, time格式 yyyy-MM-dd HH:mm:ss.SSS
 */
public class LogObject {

	private String time;
	/**
	 * Shown as the node column of the export, and usable as a term filter in the query.
	 */
	private String instanceId;
	private String appName;
	private String appId;
	private String traceId;
	private String userId;
	private String userName;
	private String tenantId;
	private String accountId;
	private String opKey;
	private String opMethod;
	private String formId;
	private String formName;
	private String className;
	private String methodName;
	/**
	 * The source line number, kept as text. The export prints it as className.methodName(line).
	 */
	private String line;
	/**
	 * Also one of the term filters of the query, and the second column of the export.
	 */
	private String level;
	/**
	 * message, message2, stacktrace and stacktrace2 are the fields ESLogQuery matches keywords
	 * against. LogQueryHandler.getMessageAndStacktrace builds the export's last column from them.
	 */
	private String message;
	private String message2;
	private String stacktrace;
	private String stacktrace2;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getOpKey() {
		return opKey;
	}

	public void setOpKey(String opKey) {
		this.opKey = opKey;
	}

	public String getOpMethod() {
		return opMethod;
	}

	public void setOpMethod(String opMethod) {
		this.opMethod = opMethod;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage2() {
		return message2;
	}

	public void setMessage2(String message2) {
		this.message2 = message2;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	public String getStacktrace2() {
		return stacktrace2;
	}

	public void setStacktrace2(String stacktrace2) {
		this.stacktrace2 = stacktrace2;
	}
}
