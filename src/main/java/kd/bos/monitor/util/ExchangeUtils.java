/*
 * Redirects through the exchange's own sendRedirect when it is Redirectable; otherwise it sends a
 * 302 with a Location header and no body, then closes.
 */
package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.Redirectable;

public class ExchangeUtils {

	public static void redirect(HttpExchange exchange, String url) throws IOException {
		if (exchange instanceof Redirectable) {
			((Redirectable) exchange).sendRedirect(url);
			return;
		}
		exchange.getResponseHeaders().set("Location", url);
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
		exchange.close();
	}
}
