/*
 * Proxies span queries to the Zipkin server, forwarding an optional serviceName query parameter,
 * and returns the result as JSON with status 202, or a 502 on any fetch failure. The Zipkin URL
 * and the spans API path are read once, when the class loads.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.UriQuery;

public class TraceSpanHandler extends AbstractHttpHandler {
	/**
	 * Set in the static block below; later changes to the system properties are not seen by this
	 * handler.
	 */
	private static String zipkinurl = null;
	private static String spansApi = null;

	static {
		zipkinurl = System.getProperty(MonitorConfigKeys.KEY_ZIPKIN_URL);
		spansApi = System.getProperty("monitor.zipkin.spansApi", "/api/v1/spans");
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		boolean disable = ClassicTo404.redirectTo404(exchange);
		if(disable) {
			return;
		}

		String url = zipkinurl + spansApi;
		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		if (params.get("serviceName") != null) {
			url = url + "?serviceName=" + params.get("serviceName");
		}

		String tracestr;
		try {
			tracestr = TraceSourcePicker.get(url);
		} catch (Exception ex) {
			// Fetch errors become a 502 with the exception text, and the exchange is closed here
			// because the normal path is skipped.
			sendError(HttpURLConnection.HTTP_BAD_GATEWAY, String.valueOf(ex), exchange);
			exchange.close();
			return;
		}

		byte[] response = tracestr.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
		OutputStream os = exchange.getResponseBody();
		os.write(response);
		exchange.close();
	}
}
