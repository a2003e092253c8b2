/*
 * Forwards a request to another node and relays its status, Content-Type and body. handle0 derives
 * the target URL from either the /proxyN/x/host:port/path form or a url query parameter, and
 * forward replays the method, Content-Type and body there. needsLogin, overridden by
 * IerpProxyHandler, chooses between two modes: marking the request with the header Auther.check
 * accepts, or allowing only node targets.
 */
package kd.bos.monitor.proxy;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.monitor.util.Constant;
import kd.bos.monitor.util.ExceptionHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

/**
 * 代理访问其他节点的页面: proxy?url=节点url, 或 proxy2/任意/host:port/路径
 */
public class ProxyHandler extends AbstractHttpHandler {

	public static final String PROXY_HEADER_KEY = "X-Monitor-Proxy";
	public static final String PROXY_HEADER_VALUE = "bos-monitor";

	/**
	 * find is not anchored at the start. After one digit and one ignored segment come host:port as
	 * group 1 and the rest as group 2.
	 */
	private static final Pattern PATH_FORM = Pattern.compile("/proxy\\d/[^/]*/([^/]+)(/.*)?$");

	/**
	 * The value is in seconds and is read once at class load; a non-numeric value fails class
	 * initialisation.
	 */
	private static final int READTIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String target;
		Matcher matcher = PATH_FORM.matcher(uri.getRawPath());
		if (matcher.find()) {
			target = "http://" + matcher.group(1) + (matcher.group(2) == null ? "/" : matcher.group(2))
					+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		} else {
			Map<String, String> params = UriQuery.toMap(uri.getRawQuery());
			String url = params.remove("url");
			if (url == null || url.isEmpty()) {
				writeHtml("url is required", exchange);
				return;
			}
			StringBuilder sb = new StringBuilder(URLDecoder.decode(url, Constant.UTF8));
			// The other parameters are appended unchanged, plus proxyurl holding this proxy's
			// encoded path, which MetricHandler writes into its page. ? or & depends on whether
			// the url already has a query.
			params.put("proxyurl", UrlUtils.encode(uri.getRawPath()));
			for (Map.Entry<String, String> param : params.entrySet()) {
				sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=').append(param.getValue());
			}
			target = sb.toString();
		}
		forward(exchange, target);
	}

	/** proxy与proxy2须登录; 不经登录的proxy3(IerpProxyHandler)只转发到集群各节点与本服务器, 且不带代理头 */
	protected boolean needsLogin() {
		return true;
	}

	private static boolean isNode(HttpExchange exchange, URL url) {
		// A URL without a port gives -1, which matches no node; Math.max makes it 0 for the
		// local-address check.
		String address = url.getHost() + ":" + url.getPort();
		for (NodeInfo node : MonitorServerService.getAllNodes()) {
			if (address.equals(node.getHostIp() + ":" + node.getHostMonitorPort()) || address.equals(node.getIp() + ":" + node.getMonitorPort())
					|| address.equals(node.getIp() + ":" + node.getWebPort())) {
				return true;
			}
		}
		return new InetSocketAddress(url.getHost(), Math.max(url.getPort(), 0)).equals(exchange.getLocalAddress());
	}

	/** 解码后的url可能带中文(如title参数), 请求行只能是ascii */
	private static String encodeNonAscii(String url) {
		StringBuilder sb = new StringBuilder();
		// Only '!' to '~' is kept; space, control characters, DEL and non-ASCII are encoded one
		// code point at a time.
		url.codePoints().forEach(c -> sb.append(c > ' ' && c < 0x7f ? String.valueOf((char) c) : UrlUtils.encode(new String(Character.toChars(c)))));
		return sb.toString();
	}

	private void forward(HttpExchange exchange, String target) throws IOException {
		byte[] body;
		int code;
		String contentType;
		try {
			URL url = new URL(encodeNonAscii(target));
			// A request that needs no login and targets neither a node nor this server gets 403
			// without a body, before any connection opens.
			if (!needsLogin() && !isNode(exchange, url)) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_FORBIDDEN, -1);
				exchange.close();
				return;
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(READTIMEOUT * 1000);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod(exchange.getRequestMethod());
			if (needsLogin()) {
				// The target's Auther.check admits this header without a cookie.
				conn.setRequestProperty(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
			}
			String requestType = exchange.getRequestHeaders().getFirst(Constant.CONTENT_TYPE);
			if (requestType != null) {
				conn.setRequestProperty(Constant.CONTENT_TYPE, requestType);
			}
			if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) || "PUT".equalsIgnoreCase(exchange.getRequestMethod())) {
				conn.setDoOutput(true);
				try (InputStream in = exchange.getRequestBody(); OutputStream out = conn.getOutputStream()) {
					ByteStreams.copy(in, out);
				}
			}
			code = conn.getResponseCode();
			contentType = conn.getContentType();
			// 4xx and 5xx bodies come from the error stream; a null stream gives an empty body.
			try (InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
				body = in == null ? new byte[0] : ByteStreams.toByteArray(in);
			}
		} catch (IOException e) {
			writeHtml("<h1>proxy error: " + cleanXSSParam(target) + "</h1><pre>"
					+ cleanXSSParam(ExceptionHandler.getExceptionStackTrace(e)) + "</pre>", exchange);
			return;
		}
		if (contentType != null) {
			exchange.getResponseHeaders().set(Constant.CONTENT_TYPE, contentType);
		}
		// -1 tells HttpExchange there is no body; 0 would mean chunked output of unknown length.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
