/*
 * Serves the connection pool chart configuration as JSON by filling placeholders in
 * connectpoolchartconfig.json. {redis} receives one redischart.json copy per Redis server from the
 * cache and session settings. Exactly one of {dubbo} and {jetty} receives its chart, chosen by
 * whether this is a web node. Each inserted fragment gets a leading comma, so the template must
 * place each placeholder directly after another element. The finished text is parsed once to
 * reject malformed JSON, then sent as UTF-8 with status 202.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.util.WebPortUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ConnectPoolChartJsonHandler extends AbstractHttpHandler {
	
	private static final String REDIS = "redis:";
	private static final String SENTINEL = "sentinel:";
	private static final String CLUSTER = "cluster:";
	private static final String SHARD = "shard:";
	/**
	 * This is the regex form of the {url} placeholder; the braces are escaped because it is passed
	 * to replaceAll.
	 */
	private static final String URL = "\\{url\\}";
	
	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		byte[] response = getJson();
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);        
		exchange.getResponseBody().write(response);
		exchange.close();
	}

	private byte[] getJson() throws IOException
	{
		String json=TemplateUtil.loadTemplate("/bos-monitor/jmx/connectpoolchartconfig.json");
		String redisjson = appendRedisJson();
		// The leading comma is added only when at least one Redis entry exists. Otherwise the
		// placeholder is simply removed.
		if(redisjson.length() > 0) {
			json=json.replaceAll("\\{redis\\}", ","+redisjson);
		}else {
			json=json.replaceAll("\\{redis\\}", "");
		}
		
		// Web nodes get the Jetty chart and drop the Dubbo placeholder; all other nodes do the
		// reverse.
		if(WebPortUtil.isWebNode()) {
			json=json.replaceAll("\\{dubbo\\}", "");
			json=json.replaceAll("\\{jetty\\}", ","+appendJettyJson());
		}else {
			json=json.replaceAll("\\{dubbo\\}", ","+appendDubboJson());
			json=json.replaceAll("\\{jetty\\}", "");
		}
		try {
            new JSONParser().parse(json);
            return json.getBytes("UTF-8");
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
	}
	
	private String appendDubboJson() {
		return TemplateUtil.loadTemplate("/bos-monitor/jmx/dubbochart.json");
	}
	
	private String appendJettyJson() {
		return TemplateUtil.loadTemplate("/bos-monitor/jmx/jettychart.json");
	}
	
	/**
	 * Builds a comma-separated list of redischart.json copies, each with {url} set to a host-port
	 * string that uses '-' instead of ':'. For example, redis:host1:6379 yields host1-6379.
	 */
	private String appendRedisJson() {
		String redisjson=TemplateUtil.loadTemplate("/bos-monitor/jmx/redischart.json");
		// An unset property becomes an empty string, which matches no prefix and adds nothing.
		String url = System.getProperty("redis.serversForCache", "");
		StringBuilder builder=new StringBuilder();
		// For the redis, sentinel and shard forms, the whole remainder becomes one entry. Several
		// hosts in one value therefore stay in a single url, with every ':' turned into '-'.
		if(url.startsWith(REDIS)) {
			url = url.substring(REDIS.length());
			url = url.replaceAll(":", "-");
			builder.append(redisjson.replaceAll(URL, url));
		}else if(url.startsWith(SENTINEL)) {
			url = url.substring(SENTINEL.length());
			url = url.replaceAll(":", "-");
			builder.append(redisjson.replaceAll(URL, url));
		}else if(url.startsWith(CLUSTER)) {
			url = url.substring(CLUSTER.length());
			List<String> urls = parseClusterServer(url);
			urls.forEach(x->{
				appendSeparator(builder);
				builder.append(redisjson.replaceAll(URL, x));
			});
		}else if(url.startsWith(SHARD)) {
			url = url.substring(SHARD.length());
			url = url.replaceAll(":", "-");
			builder.append(redisjson.replaceAll(URL, url));
		}
		
		// Session servers are added the same way but skipped when their stripped value equals the
		// cache value, so a server shared by both settings appears once.
		String url2 = System.getProperty("redis.serversForSession", "");
		if(url2.startsWith(REDIS)) {
			url2 = url2.substring(REDIS.length());
			url2 = url2.replaceAll(":", "-");
			// A separator is needed here because cache entries may already be in the builder.
			if(!url.equals(url2)) {
				appendSeparator(builder);
				builder.append(redisjson.replaceAll(URL, url2));
			}
		}else if(url2.startsWith(SENTINEL)) {
			url2 = url2.substring(SENTINEL.length());
			url2 = url2.replaceAll(":", "-");
			if(!url.equals(url2)) {
				appendSeparator(builder);
				builder.append(redisjson.replaceAll(URL, url2));
			}
		}else if(url2.startsWith(CLUSTER)) {
			// The comparison uses the remainder before any ':' replacement, which is the same
			// state the cluster branch above leaves url in.
			url2 = url2.substring(CLUSTER.length());
			if(!url.equals(url2)){
				List<String> urls = parseClusterServer(url2);
				urls.forEach(x->{
					appendSeparator(builder);
					builder.append(redisjson.replaceAll(URL, x));
				});
			}
			
		}else if(url2.startsWith(SHARD)) {
			url2 = url2.substring(SHARD.length());
			url2 = url2.replaceAll(":", "-");
			if(!url.equals(url2)){
				appendSeparator(builder);
				builder.append(redisjson.replaceAll(URL, url2));
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * A comma is added only between entries, so the result never starts with one.
	 */
	private void appendSeparator(StringBuilder builder) {
		if(builder.length() > 0) {
			builder.append(',');
		}
	}
	
	/**
	 * Turns a cluster server list into host-port strings. A suffix after a single '/' is dropped,
	 * the rest is split on ';' or ',', and only items of exactly host:port form are kept. For
	 * example, a:1;b:2/x gives [a-1, b-2].
	 */
	private List<String> parseClusterServer(String server){
		// The suffix is removed only when there is exactly one '/'. With two or more slashes the
		// string is split whole.
		String [] parts=server.split("/");
		if(parts.length==2){
			server = parts[0];
		}
		List<String> hosts=new ArrayList<String>();
		parts=server.split(";|,");
	    for(int i=0;i<parts.length;i++){
	    	String[] hap=parts[i].split(":");
	    	// Items with no port or with extra colons are skipped without error.
	    	if(hap.length==2)
	    		hosts.add(hap[0]+"-"+hap[1]);
	      }
	    return hosts;
	}

}
