package kd.bos.monitor.mq.rabbit;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Requests to the rabbitmq management HTTP API (rabbitmq_management) with basic auth; the body is read as
 * UTF-8 text, also of an error answer (the API's {"error":...,"reason":...}, which the processors read); a
 * server that can't be reached throws IOException.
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
			int code = conn.getResponseCode();
			return read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			return new String(ByteStreams.toByteArray(input), StandardCharsets.UTF_8);
		}
	}
}
