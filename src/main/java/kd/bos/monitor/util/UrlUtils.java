/*
 * Builds monitor URLs from configured system properties or from the incoming request.
 * getFullHostUrl supplies the scheme, host and context prefix, request paths lose a leading /ierp,
 * and helpers URL-encode targets or wrap them in a proxy query.
 */
package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.servletadapter.ServletExchangeImpl;

public class UrlUtils {
	
	private static final String IERP = "/ierp";
	private static final String HTTPS = "https";
	
	public static String getHomeUrl(HttpExchange exchange, String context) {
		String url=System.getProperty(MonitorConfigKeys.KEY_URLCONTEXT);
		if(url==null) {
			url=System.getProperty(MonitorConfigKeys.KEY_URL);
		}
		if(url!=null) {
			if(!url.endsWith("/")) {
				url = url + "/";
			}
			if(context!= null) {
				url = url + context;
			}
			if(!url.endsWith("/")) {
				url = url + "/";
			}
			return url;
		}
		
		url = exchange.getRequestURI().getRawPath();
		// Without the added slash, /a/monitor would cut to /a/; with it, both /a/monitor and
		// /a/monitor/eye give /a/monitor/.
		if(url.endsWith("/monitor")) {
			url = url + "/";
		}
		
		url = url.substring(0, url.lastIndexOf("/")+1);
		//when I am not /monitor/, remove last context name.
		
		return url;
	}
	
	public static String getMonitorRootUrl(HttpExchange exchange) {
		String url = exchange.getRequestURI().toString();
		if(url.startsWith(IERP)) {
			url = url.substring(IERP.length());
		}
		// The URI must contain /monitor, or indexOf returns -1 and substring throws. For example,
		// /ierp/x/monitor/eye becomes /x/ before the host prefix is added.
		int pos = url.indexOf("/monitor");
		url = url.substring(0, pos) + "/";
		return getFullHostUrl(exchange)+url;
	}

	public static String getMonitorUriContext(HttpExchange exchange) {
		String url = exchange.getRequestURI().toString();
		if(url.startsWith(IERP)) {
			return IERP;
		}
		return "";
	}

	public static String getContext(HttpExchange exchange) {
		String url = getFullHostUrl(exchange);
		String context = exchange.getRequestURI().getPath();
		if(context.startsWith(IERP)) {
			context = context.substring(IERP.length());
		}
		return url+context;
	}

	private static String getFullHostUrl(HttpExchange exchange) {
		String url = System.getProperty(MonitorConfigKeys.KEY_URLCONTEXT);
		if(url!=null) {
			return url;
		}
		
		String host = exchange.getRequestHeaders().getFirst("host");
		String context = exchange.getRequestHeaders().getFirst("context");
		String protocol = null;
		String https = exchange.getRequestHeaders().getFirst(HTTPS);
		boolean isHttps = false;
		// An https header of exactly "1" means https and any other value means http; the exchange
		// type decides only when the header is absent.
		if(https != null) {
			isHttps = "1".equals(https);
		}else {
			isHttps = exchange instanceof HttpsExchange
					|| exchange instanceof ServletExchangeImpl && ((ServletExchangeImpl) exchange).isSecure();
		}
		protocol = isHttps?HTTPS:"http";
		url = protocol + "://" + host;
		if(context != null) {
			if(context.startsWith("/")) {
				url +=context;
			}else {
				url +="/"+context;
			}
		}
		return url;
	}

	public static String encode(String url) {
		try {
			return URLEncoder.encode(url, Constant.UTF8);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String encodeProxy(String uri, String proxyurl) {
		if(proxyurl==null) {
			return uri;
		}
		try {
			String url=URLEncoder.encode(uri, Constant.UTF8);
			url= proxyurl+"?url="+url;
			return url;
		} catch (UnsupportedEncodingException e) {
			return "";
		}
		
	}

	/**
	 * Works like encodeProxy but appends 0 to the proxy path, so proxy /p with uri a/b gives
	 * /p0?url=a%2Fb.
	 */
	public static String encodeProxy0(String uri, String proxyurl) {
		if(proxyurl==null) {
			return uri;
		}
		proxyurl += "0";
		try {
			String url=URLEncoder.encode(uri, Constant.UTF8);
			url= proxyurl+"?url="+url;
			return url;
		} catch (UnsupportedEncodingException e) {
			return "";
		}
		
	}
}
