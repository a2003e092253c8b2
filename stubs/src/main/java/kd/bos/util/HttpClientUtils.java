// Stand-in for the BOS platform's kd.bos.util.HttpClientUtils: a GET through Apache HttpClient.
// Timeouts (ms) from -Dhttpclient.connectTimeout (default 5000) and -Dhttpclient.socketTimeout (default 30000).
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    /** The body of a GET as UTF-8 text; an answer other than 2xx throws IOException. */
    public static String get(String url) throws IOException {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Integer.getInteger("httpclient.connectTimeout", 5000))
                .setSocketTimeout(Integer.getInteger("httpclient.socketTimeout", 30000))
                .build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("GET " + url + " answered " + response.getStatusLine() + ": " + body);
            }
            return body;
        }
    }
}
