package kd.bos.monitor.mq.rabbit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Requests to the rabbitmq management HTTP API (rabbitmq_management) with basic auth; the body is read as
 * UTF-8 text. A non-2xx answer or a server that can't be reached throws IOException whose message names the
 * method and URL and gives the status and body, or the connection error.
 *
 */
public class RabbitRestTool {

	private static final int CONNECT_TIMEOUT = 5000;

	private static final int READ_TIMEOUT = 30000;

	public static String getRestfulResult(String host, int port, String api, String user, String password)
			throws IOException {
		return request("GET", host, port, api, user, password);
	}

	/**
	 * The API answers a DELETE with 204 and no body: that gives "{}", the JSON object the caller parses.
	 */
	public static String deleteRestfulResult(String host, int port, String api, String user, String password)
			throws IOException {
		String result = request("DELETE", host, port, api, user, password);
		return result.trim().isEmpty() ? "{}" : result;
	}

	private static String request(String method, String host, int port, String api, String user,
			String password) throws IOException {
		String url = "http://" + host + ":" + port + api;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
			int code;
			try {
				code = conn.getResponseCode();
			} catch (IOException e) {
				throw new IOException("rabbitmq management api " + method + " " + url + " failed: " + e, e);
			}
			if (code == -1) {
				throw new IOException("rabbitmq management api " + method + " " + url + " gave no HTTP answer");
			}
			if (code < 200 || code >= 300) {
				throw new IOException("rabbitmq management api " + method + " " + url + " answered " + code + " "
						+ conn.getResponseMessage() + ": " + read(conn.getErrorStream()));
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
