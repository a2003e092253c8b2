/*
 * Serves a chart page: index.html is read from the classpath under resourcePath. Its placeholders
 * are filled from the request's title, baseurl and proxyurl parameters and from the two URLs fixed
 * at construction.
 */
package kd.bos.monitor.metric;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * 图表页面(/monitor0/metric*): 页面先读图表json, 再按其中的MBean属性定时读jolokia
 */
public class MetricHandler extends AbstractHttpHandler {

	private final String resourcePath;

	private final String jmxapiUrl;

	private final String chartJsonUrl;

	/**
	 * One instance serves one page: resourcePath picks the template directory, and both URLs are
	 * written into it unchanged.
	 */
	public MetricHandler(String resourcePath, String jmxapiUrl, String chartJsonUrl) {
		this.resourcePath = resourcePath;
		this.jmxapiUrl = jmxapiUrl;
		this.chartJsonUrl = chartJsonUrl;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Map<String, String> params = getParams(exchange, false);
		String text;
		try (InputStream in = MetricHandler.class.getResourceAsStream(resourcePath + "/index.html")) {
			text = new String(ByteStreams.toByteArray(in), "UTF-8");
		}
		// String.replace swaps every occurrence, and a missing parameter becomes empty, so no
		// {placeholder} text reaches the browser.
		text = text.replace("{title}", nullAsEmpty(params.get("title")));
		text = text.replace("{baseurl}", nullAsEmpty(params.get("baseurl")));
		text = text.replace("{proxyurl}", nullAsEmpty(params.get("proxyurl")));
		text = text.replace("{jmxapiUrl}", jmxapiUrl);
		text = text.replace("{chartJsonUrl}", chartJsonUrl);
		writeHtml(text, exchange);
	}

	private static String nullAsEmpty(String value) {
		return value == null ? "" : value;
	}
}
