/*
 * Proxies the list of service names from the Zipkin server, fetched from the Zipkin URL plus the
 * service API path (default "/api/v1/services"). The body is returned as JSON with status 202, and
 * any exception from the fetch is turned into a 502 with its text.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ClassicTo404;

public class TraceServiceHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		boolean disable = ClassicTo404.redirectTo404(exchange);
		if(disable) {
			return;
		}

		// Read on each request, so the target can be changed through system properties while
		// running.
		String zipkinurl = System.getProperty(MonitorConfigKeys.KEY_ZIPKIN_URL);
		String serviceApi = System.getProperty("monitor.zipkin.serviceApi", "/api/v1/services");
		String url = zipkinurl + serviceApi;
		String tracestr;
		try {
			tracestr = TraceSourcePicker.get(url);
		} catch (Exception ex) {
			// Any failure (blank URL, non-200 reply, I/O error) ends up here as a 502.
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
