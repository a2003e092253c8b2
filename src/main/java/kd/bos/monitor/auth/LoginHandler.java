/*
 * Serves the login form and, on POST, checks the submitted name and password against the admin and
 * then the guest system properties. A match sets the cookie built by Auther.createToken and
 * redirects to ./. A miss, or any GET, renders the form, with an error line only after a failed
 * POST.
 */
package kd.bos.monitor.auth;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.util.Constant;
import kd.bos.monitor.util.ExchangeUtils;
import kd.bos.monitor.util.UriQuery;

/**
 * 登录页(monitor.version=old 时未登录的跳转目标): 校验用户名密码, 写入Auth_Token后返回首页
 */
public class LoginHandler implements HttpHandler {

	private static final String FORM = "<html><head><meta charset='UTF-8'/><title>登录</title></head><body><center><h1>集群监控</h1>"
			+ "{error}<form method='post'>用户名: <input type='text' name='user'/> 密码: <input type='password' name='password'/>"
			+ " <input type='submit' value='登录'/></form></center></body></html>";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String error = "";
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			// The body is a URL-encoded form whose values are decoded here; a missing field counts
			// as empty.
			Map<String, String> form = UriQuery.toMap(new String(ByteStreams.toByteArray(exchange.getRequestBody()), Constant.UTF8));
			String user = URLDecoder.decode(form.getOrDefault("user", ""), Constant.UTF8);
			String password = URLDecoder.decode(form.getOrDefault("password", ""), Constant.UTF8);
			if (matches(user, password, MonitorConfigKeys.KEY_ADMIN_USER, MonitorConfigKeys.KEY_ADMIN_PD)
					|| matches(user, password, MonitorConfigKeys.KEY_GUEST_USER, MonitorConfigKeys.KEY_GUEST_PD)) {
				// HttpOnly keeps page scripts from reading the token, and Path=/ sends it to every
				// monitor path.
				exchange.getResponseHeaders().add("Set-Cookie", Constant.AUTH_TOKEN + "=" + Auther.createToken(user, password) + "; Path=/; HttpOnly");
				ExchangeUtils.redirect(exchange, "./");
				return;
			}
			error = "<p>用户名或密码错误</p>";
		}
		// The content length is taken from the UTF-8 bytes, not the string length, because the
		// page holds Chinese text.
		byte[] bytes = FORM.replace("{error}", error).getBytes(Constant.UTF8);
		exchange.getResponseHeaders().set(Constant.CONTENT_TYPE, "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static boolean matches(String user, String password, String userKey, String passwordKey) {
		// An empty user never matches, even against an empty property. An unset property never
		// matches, because equals(null) is false.
		return !user.isEmpty() && user.equals(System.getProperty(userKey)) && password.equals(System.getProperty(passwordKey));
	}
}
