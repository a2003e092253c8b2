/*
 * Serves the trace viewer page. The handler loads an HTML template from the classpath, replaces
 * each {baseUrl} placeholder with a path taken from the request's home URL, and returns the page
 * as UTF-8 HTML. If ClassicTo404 reports the endpoint as disabled, the handler returns without
 * writing anything.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.UrlUtils;

public class TraceHandler extends AbstractHttpHandler {

	/**
	 * Resource directory prefix; "/trace.html" is appended to it, and the name is resolved through
	 * MetricHandler's class.
	 */
	private final String path;

	public TraceHandler(String path) {
		this.path = path;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		boolean disable = ClassicTo404.redirectTo404(exchange);
		if(disable) {
			return;
		}
		OutputStream os = null;
		InputStream in = null;

		try {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");

			String baseUrl = UrlUtils.getHomeUrl(exchange, "tc");
			if (baseUrl.toLowerCase(Locale.ENGLISH).startsWith("http")) {
				baseUrl = baseUrl.substring(baseUrl.indexOf("//") + 2);
				baseUrl = baseUrl.substring(baseUrl.indexOf("/"));
			} else {
				// For a relative URL, everything up to and including the slash before "/traces" is
				// kept, e.g. "/monitor/traces/x" gives pos 8 and the result "/monitor/"; a URL
				// that starts with "/traces" is left unchanged because pos is 0.
				int pos = baseUrl.indexOf("/traces");
				if (pos > 0) {
					baseUrl = baseUrl.substring(0, pos + 1);
				}
			}

			in = MetricHandler.class.getResourceAsStream(path + "/trace.html");

			byte[] response = readBytes(in);

			response = replaceIndex(response, baseUrl);

			// Sends status 202 with the exact byte length of the substituted page, so the length
			// must be taken after replaceIndex has run.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
			os = exchange.getResponseBody();
			os.write(response);
			exchange.close();

		} finally {
			if (in != null) {
				in.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Decodes the page as UTF-8, replaces every literal occurrence of the placeholder, and
	 * re-encodes it, so the byte length can change.
	 */
	private byte[] replaceIndex(byte[] response, String baseUrl) throws UnsupportedEncodingException {
		String text = new String(response, "UTF-8");
		text = text.replace("{baseUrl}", baseUrl);
		return text.getBytes("UTF-8");
	}

	/**
	 * Copies the stream one byte at a time until it reaches -1; an empty stream gives an empty
	 * array. The input stream is left open for the caller's finally block to close.
	 */
	private byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int nextByte;
		try {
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
