/*
 * Serves the AlgoX monitor's static web files from the classpath, mapping the part of the request
 * path after the context to a resource under a configured folder. The root and /index map to
 * i.html, whose {flinkServer}, {titleName} and {navbarHeaderName} placeholders are filled in
 * before the page is sent. The content type is chosen from the file extension, and a missing
 * resource gets a 404. The resource stream is closed in a finally block.
 */
package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;

public class FlinkResourceHandler extends AbstractHttpHandler
{
	/**
	 * Classpath folder placed in front of the request path when a resource is loaded.
	 */
	private final String path;
	
	/**
	 * URL prefix that marks where the resource part of the request path begins.
	 */
	private String context;
	
	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	
	public FlinkResourceHandler(String path, String context)
	{
		this.path = path;
		this.context = context;
	}

	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		URI uri = pExchange.getRequestURI();
		Map<String, String> params = getParams(pExchange, false);
		String reqPath = uri.getPath();
		// Everything after the first occurrence of context is kept: context /algox and path
		// /monitor/algox/app.js give /app.js.
		int pos = reqPath.indexOf(context);
		reqPath = reqPath.substring(pos + context.length());
		if(!reqPath.startsWith("/"))
		{
			reqPath = "/" + reqPath;
		}
		if("/".equals(reqPath) || "/index".equals(reqPath))
		{
			reqPath = "/i.html";
		}
		
		// Loaded through MetricHandler's class, which resolves a name relative to that class's
		// package unless the name starts with /.
		InputStream in = MetricHandler.class.getResourceAsStream(path + reqPath);
		if(in == null) 
		{
			pExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
		    pExchange.close();
		    return;
		}
		try 
		{
			// Extensions not listed here are sent without a Content-Type header.
			if(reqPath.endsWith(".js"))
			{
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE,  "text/javascript; charset=UTF-8");
			} else if(reqPath.endsWith(".jsx"))
			{
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE,  "text/javascript; charset=UTF-8");
			} else if(reqPath.endsWith(".css"))
			{
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE,  "text/css; charset=UTF-8");
			} else if(reqPath.endsWith(".html") || reqPath.endsWith(".htm"))
			{
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE,  "text/html; charset=UTF-8");
			}
			byte[] response = readBytes(in);
			if(reqPath.endsWith("/i.html")) {
				response = replaceIndex(response, params);
			}
			// Headers go out only after templating, because the placeholder substitution changes
			// the body length.
			pExchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
			OutputStream os = pExchange.getResponseBody();
		    os.write(response);
			pExchange.close();
		} finally
		{
			in.close();
		}
	}
	
	private byte[] replaceIndex(byte[] response, Map<String, String> params) throws UnsupportedEncodingException
	{
		String text = new String(response, "UTF-8");
		// A server of /a/eye/flink becomes ../flink, since everything up to and including /eye is
		// replaced by "..". Without /eye the value is used as it stands, and a missing parameter
		// gives an empty string.
		String flinkServer = params.getOrDefault("server", "");
		int pos = flinkServer.indexOf("/eye");
		flinkServer = pos < 0 ? flinkServer : ".." + flinkServer.substring(pos+4);
		text = text.replace("{flinkServer}", flinkServer);
		// The page title reads SuperQuery Monitor on FlyDB services and AlgoX Monitor otherwise.
		if(isFlyDBService()) {
			text =text.replace("{titleName}", "SuperQuery Monitor");
			text =text.replace("{navbarHeaderName}", "SuperQuery Monitor");
		} else {
			text =text.replace("{titleName}", "AlgoX Monitor");
			text =text.replace("{navbarHeaderName}", "AlgoX Monitor");
		}
		return text.getBytes("UTF-8");
	}
	
	/**
	 * True when the flydb.service system property names flydb-server, flydb-worker or flydb-proxy.
	 * An unset or blank property gives false.
	 */
	private boolean isFlyDBService(){
		String flyDBServer = System.getProperty("flydb.service");
		if(flyDBServer!=null && flyDBServer.trim().length() > 0){
			// the property may list several comma-separated services
			String[] split = flyDBServer.split(",");
			for(String service :split){
				String server = service.trim();
				if("flydb-server".equals(server) || "flydb-worker".equals(server) || "flydb-proxy".equals(server)){
					return true;
				}
			}
		}
		return false;
	}

	private byte[] readBytes(InputStream input) throws IOException {  
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    try {
	        int nextByte;  
	        // Reads one byte per call until the end of the stream.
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
