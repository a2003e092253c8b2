/*
 * Serves a fixed HTML 404 page in place of the request when the monitor.classic.disable system
 * property is true, and tells the caller whether it did so.
 */
package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ClassicTo404 {
	
	
	/**
	 * A self-contained page with inline styles; its only link is the relative path eye/, which the
	 * browser resolves against the current request URL.
	 */
	private static final String html = "<html>\n" + 
			"<head>\n"+
			"<meta charset=\"UTF-8\" http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" + 
			"<title>404-Page</title>\n" + 
			"<style type=\"text/css\">\n" + 
			".head404{ width:580px; height:234px; margin:50px auto 0 auto; no-repeat; }\n" + 
			".txtbg404{ width:499px; height:169px; margin:10px auto 0 auto; no-repeat;}\n" + 
			".txtbg404 .txtbox{ width:390px; position:relative; top:30px; left:60px;color:#eee; font-size:13px;}\n" + 
			".txtbg404 .txtbox p {margin:5px 0; line-height:18px;}\n" + 
			".txtbg404 .txtbox .paddingbox { padding-top:15px;}\n" + 
			".txtbg404 .txtbox p a { color:#eee; text-decoration:none;}\n" + 
			".txtbg404 .txtbox p a:hover { color:#FC9D1D; text-decoration:underline;}\n" + 
			"</style> \n" + 
			"</head>\n" + 
			"<body bgcolor=\"#494949\">\n" + 
			"   \t<div class=\"head404\"></div>\n" + 
			"   \t<div class=\"txtbg404\">\n" + 
			"\t<div class=\"txtbox\">\n" + 
			"      <p><h1>404</h1>Sorry, the page you requested does not exist, has been deleted, or is temporarily unavailable</p> \n" + 
			"      <p><a style=\"cursor:pointer\" href=\"eye/\">Return to previous page</a></p>\n" + 
			"    </div>\n" + 
			"  </div>\n" + 
			"</body>\n" + 
			"</html>";

	
	/**
	 * Returns true only after writing and closing the response, so the caller should stop handling
	 * the exchange; false means nothing was sent. A missing or non-true property value parses as
	 * false.
	 */
	public static boolean redirectTo404(HttpExchange  exchange) throws IOException{
		boolean classicDisabled = Boolean.parseBoolean(System.getProperty("monitor.classic.disable", "false"));
		if(classicDisabled) {
			byte[] content=html.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The length passed is the UTF-8 byte count rather than the character count, because
			// sendResponseHeaders needs the exact body size in bytes.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, content.length);
			exchange.getResponseBody().write(content);
			exchange.close();
		}
		return classicDisabled;
	}
	

}
