/*
 * Fetches a text body from a trace source with an HTTP GET, for the trace handlers. Each call
 * builds its own client that honours JVM system properties and sets 5-second connect and
 * connection-request timeouts; the client is closed in the finally block. Blank URLs, URLs without
 * "api", and replies other than 200 are rejected with a RuntimeException. Gzip bodies are
 * decompressed; other bodies are read as UTF-8 text.
 */
package kd.bos.monitor.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.util.StringUtil;

public class TraceSourcePicker {
	private static final int HTTP_STATUS_OK = 200;

	public static String get(String url) throws IOException {
		if (StringUtil.isBlank(url)) {
			throw new RuntimeException("trace source url is null");
		}

		// Only connect and pool-wait timeouts are set here; the socket read timeout is left to the
		// library's default.
		CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
				.setDefaultRequestConfig(
						RequestConfig.custom().setConnectionRequestTimeout(5000).setConnectTimeout(5000).build())
				.build();
		try {
			if (url.contains("api")) {

				HttpGet get = new HttpGet(url);
				get.setHeader("Accept-Encoding", "gzip, deflate, sdch");
				HttpResponse response = client.execute(get);

				if (HTTP_STATUS_OK == response.getStatusLine().getStatusCode()) {
					HttpEntity resEntity = response.getEntity();
					Header respHeader = resEntity.getContentEncoding();
					return entityToString(respHeader, resEntity);
				} else {
					throw new RuntimeException("Invalide response from " + response.toString());
				}
			} else {
				throw new RuntimeException("Invalid url");
			}
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	private static String entityToString(Header respHeader, HttpEntity resEntity) throws IOException {
		// The whole header value must equal "gzip" or "x-gzip", ignoring case; any other encoding
		// falls through to plain text reading.
		if ((respHeader != null)
				&& (("gzip".equalsIgnoreCase(respHeader.getValue())) || ("x-gzip".equalsIgnoreCase(respHeader.getValue())))) {
			GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);

			return EntityUtils.toString(gzipEntity, "UTF-8");
		}

		// readLine drops line terminators, so a multi-line body is returned joined with no
		// newlines.
		try (InputStream in = resEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			return builder.toString();
		}
	}
}
