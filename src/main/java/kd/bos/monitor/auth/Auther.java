/*
 * Decides who may use the monitor pages and what a guest may open. check admits a request that
 * carries the inter-node proxy header, one whose path PathEnum lists, or one whose cookie token
 * matches the admin or guest system properties. checkPermission then denies a guest the excluded
 * actions. A token is compared with the configured user name followed by the SHA-256 hex of the
 * configured password.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.constans.PathEnum;
import kd.bos.monitor.home.ActionEnum;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.util.Constant;
import kd.bos.monitor.util.Encrypt;
import kd.bos.monitor.util.UriQuery;

/**
 * 登录与访客权限
 */
public class Auther {

	private static final String DEFAULT_GUEST_EXCLUDE_ACTION = "dataSource,serviceStatus,stopService,recoveryService";

	/** 首页为各Action生成的链接路径(及其下的路径) */
	private static final Map<String, ActionEnum> ACTION_PATHS = new LinkedHashMap<>();

	static {
		ACTION_PATHS.put("/monitor0/threaddump", ActionEnum.THREADSTACK);
		ACTION_PATHS.put("/monitor0/systemproperties", ActionEnum.SYSTEMATTRIBUTES);
		ACTION_PATHS.put("/logquery", ActionEnum.NODELOGQUERY);
		ACTION_PATHS.put("/monitor0/metric", ActionEnum.REALTIMEMONITOR);
		ACTION_PATHS.put("/monitor0/metric-pool", ActionEnum.CONNECTIONPOOLMONITOR);
		ACTION_PATHS.put("/monitor0/metric-elk", ActionEnum.ELKMONITOR);
		ACTION_PATHS.put("/monitor0/datasource", ActionEnum.DATASOURCE);
		ACTION_PATHS.put("/monitor0/dlock", ActionEnum.DLOCK);
		ACTION_PATHS.put("/monitor0/top", ActionEnum.THREADCPUCOLLECT);
		ACTION_PATHS.put("/monitor0/meminfo", ActionEnum.MEMORYOBJECT);
		ACTION_PATHS.put("/algox", ActionEnum.ALGOX);
		ACTION_PATHS.put("/monitor0/speedtest", ActionEnum.TESTSPEED);
		ACTION_PATHS.put("/monitor0/service/servicestatus", ActionEnum.SERVICESTATUS);
		ACTION_PATHS.put("/monitor0/service/pauseservice", ActionEnum.STOPSERVICE);
		ACTION_PATHS.put("/monitor0/service/resumeservice", ActionEnum.RECOVERYSERVICE);
		ACTION_PATHS.put("/monitor0/nodehealth", ActionEnum.NODEHEALTH);
		ACTION_PATHS.put("/monitor0/nodehealthcharts", ActionEnum.LOADBLANCE);
	}

	public static boolean check(HttpExchange exchange) {
		// ProxyHandler adds this header when it forwards a logged-in request, so the target node
		// admits it without a cookie.
		if (ProxyHandler.PROXY_HEADER_VALUE.equals(exchange.getRequestHeaders().getFirst(ProxyHandler.PROXY_HEADER_KEY))) {
			return true;
		}
		if (PathEnum.containsPath(exchange.getRequestURI().getPath())) {
			return true;
		}
		String token = getToken(exchange);
		return token != null && (isUser(token, MonitorConfigKeys.KEY_ADMIN_USER, MonitorConfigKeys.KEY_ADMIN_PD)
				|| isUser(token, MonitorConfigKeys.KEY_GUEST_USER, MonitorConfigKeys.KEY_GUEST_PD));
	}

	/**
	 * A request with no valid token is not a guest and passes here; rejecting it is left to check.
	 */
	public static boolean checkPermission(HttpExchange exchange) {
		if (!isGuestUser(exchange)) {
			return true;
		}
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		if (path.endsWith("/proxy")) {
			String url = UriQuery.toMap(uri.getRawQuery()).get("url");
			try {
				path = url == null ? path : URI.create(URLDecoder.decode(url, Constant.UTF8)).getPath();
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// A malformed escape or URI refuses the guest instead of skipping the check.
				return false;
			}
		}
		ActionEnum action = null;
		for (Map.Entry<String, ActionEnum> entry : ACTION_PATHS.entrySet()) {
			// path is null for an opaque url such as mailto:x. A key matches only at the end or as
			// a directory prefix, so /monitor0/metric does not match /monitor0/metric-pool; with
			// no break, the last matching key in insertion order wins.
			if (path != null && (path.endsWith(entry.getKey()) || path.contains(entry.getKey() + "/"))) {
				action = entry.getValue();
			}
		}
		if (action == null) {
			return true;
		}
		String excludes = System.getProperty(MonitorConfigKeys.KEY_GUEST_EXCLUDE_ACTION);
		if (excludes == null || excludes.length() <= 0) {
			excludes = DEFAULT_GUEST_EXCLUDE_ACTION;
		}
		for (String str : excludes.split(",")) {
			if (action == ActionEnum.valueOfNumber(str.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A token that matches the admin is never a guest, even if the guest has the same name and
	 * password.
	 */
	public static boolean isGuestUser(HttpExchange exchange) {
		String token = getToken(exchange);
		return token != null && !isUser(token, MonitorConfigKeys.KEY_ADMIN_USER, MonitorConfigKeys.KEY_ADMIN_PD)
				&& isUser(token, MonitorConfigKeys.KEY_GUEST_USER, MonitorConfigKeys.KEY_GUEST_PD);
	}

	/** 登录页写入的cookie值: 用户名与密码摘要(SHA-256十六进制)的utf-8字节, 十六进制逗号分隔, 以=相连 */
	public static String createToken(String user, String password) {
		return hex(user) + "=" + hex(digest(password));
	}

	private static String digest(String password) {
		try {
			StringBuilder sb = new StringBuilder();
			// Two lowercase hex digits per byte give 64 characters; %02x keeps the leading zero of
			// a byte such as 0x0a.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(Constant.UTF8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : text.getBytes(Constant.UTF8)) {
				// There is no padding: 0x0a becomes "a", so "a\n" encodes as "61,a", and the
				// commas keep these variable-width pieces apart.
				sb.append(sb.length() > 0 ? "," : "").append(Integer.toHexString(b & 0xff));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static boolean isUser(String token, String userKey, String passwordKey) {
		String user = System.getProperty(userKey);
		String password = System.getProperty(passwordKey);
		// An empty password property is allowed, but an empty user is not. The token must be the
		// user name directly followed by the digest, with no separator.
		return user != null && !user.isEmpty() && password != null && token.equals(user + digest(password));
	}

	private static String getToken(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null) {
			return null;
		}
		for (String cookie : cookies.split(";")) {
			cookie = cookie.trim();
			if (cookie.startsWith(Constant.AUTH_TOKEN + "=")) {
				try {
					return Encrypt.decrypt(cookie.substring(Constant.AUTH_TOKEN.length() + 1));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}
}
