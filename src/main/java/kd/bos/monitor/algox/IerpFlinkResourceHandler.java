/*
 * Serves the region-aware AlgoX monitor's static web files from the classpath, using the request
 * path that follows the context. The root, or any path ending in /index, maps to index.html. In
 * the pages i.html, i_nosidebar.html and index.html, {flinkServer} is replaced by the server
 * parameter followed by the region wrapped in '+' characters, which IerpFlinkProxyHandler strips
 * out again. The content type follows the extension, a missing resource gets a 404, and the stream
 * is closed in a finally block.
 */
package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import kd.bos.monitor.MonitorCommonKeys;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;

public class IerpFlinkResourceHandler extends AbstractHttpHandler {
	/**
	 * Classpath folder placed in front of the request path when a resource is loaded.
	 */
	private final String path;

	/**
	 * URL prefix after which the resource path begins.
	 */
	private String context;

	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

	public IerpFlinkResourceHandler(String path, String context) {
		this.path = path;
		this.context = context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		handle0(exchange);
	}

	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		Map<String, String> params = getParams(pExchange, false);
		String reqPath = getReqPath(pExchange);
		InputStream in = MetricHandler.class.getResourceAsStream(this.path + reqPath);
		if (in == null) {
			pExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0L);
			pExchange.close();
			return;
		}
		try {
			if (reqPath.endsWith(".js")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
			} else if (reqPath.endsWith(".jsx")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
			} else if (reqPath.endsWith(".css")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/css; charset=UTF-8");
			} else if (reqPath.endsWith(".html") || reqPath.endsWith(".htm")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/html; charset=UTF-8");
			}
			byte[] response = readBytes(in);
			// Only these three page names are templated; all other resources are sent byte for
			// byte.
			if (reqPath.endsWith("/i.html") || reqPath.endsWith("i_nosidebar.html") || reqPath.endsWith("index.html"))
				response = replaceIndex(response, params);
			// Headers go out only after templating, because the substitution changes the body
			// length.
			pExchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
			OutputStream os = pExchange.getResponseBody();
			os.write(response);
			pExchange.close();
		} finally {
			in.close();
		}
	}

	private String getReqPath(HttpExchange pExchange) {
		URI uri = pExchange.getRequestURI();
		String reqPath = uri.getPath();
		int pos = reqPath.indexOf(this.context);
		reqPath = reqPath.substring(pos + this.context.length());
		if (!reqPath.startsWith("/"))
			reqPath = "/" + reqPath;
		// Any path ending in /index, such as /sub/index, also maps to /index.html.
		if ("/".equals(reqPath) || reqPath.endsWith("/index"))
			reqPath = "/index.html";
		return reqPath;
	}

	private byte[] replaceIndex(byte[] response, Map<String, String> params) throws UnsupportedEncodingException {
		String text = new String(response, "UTF-8");
		String flinkServer = params.get("server");
		String region = params.get("region");
		if (region == null)
			region = "default";
		// With server=/m/algoxfp/ and no region, the placeholder becomes /m/algoxfp/+default+. A
		// missing server parameter is concatenated as the text null.
		flinkServer = flinkServer + MonitorCommonKeys.ALGOX_REGION_SPLIT + region + MonitorCommonKeys.ALGOX_REGION_SPLIT;
		text = text.replace("{flinkServer}", flinkServer);
		return text.getBytes("UTF-8");
	}

	/**
	 * Copies the stream into memory one byte at a time.
	 */
	private byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int nextByte;
			while ((nextByte = input.read()) != -1) {
				bos.write(nextByte);
			}
			bos.flush();
			return bos.toByteArray();
		} finally {
			bos.close();
		}
	}
}
