/*
 * Performs a GET with the given headers and timeouts and returns the body as UTF-8 text. Any
 * status outside 2xx becomes an IOException that names the code and URL.
 */
package kd.bos.monitor.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 节点间http调用
 */
public class HttpClients {

	public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			// Redirects are not followed, so a 3xx answer fails the 2xx check and throws.
			conn.setInstanceFollowRedirects(false);
			if (headers != null) {
				headers.forEach(conn::setRequestProperty);
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("http " + code + ": " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(ByteStreams.toByteArray(in), Constant.UTF8);
			}
		} finally {
			// Runs on both success and failure, after the body has been read.
			conn.disconnect();
		}
	}
}
