/*
 * Serves one HTML page that gathers thread dumps from every cluster node. It writes a title block
 * of filter links, sends status 202 with chunked streaming, then makes an HTTP GET to each node's
 * threaddumpproxy endpoint, in the order ThreadDumpUtil.getSortedNodeInfos returns the nodes. Each
 * node's reply, or an error banner if that call fails, is appended to the body and flushed before
 * the next node is contacted. The allThread query flag decides whether the live and threadname
 * filters are passed on to the nodes.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.util.resource.Resources;

public class ThreadDumpAllHandler extends InnerHandler {
	 
	
	
		/**
		 * Node requests carry the same header key and value that ProxyHandler defines, so both
		 * sides share one marker.
		 */
		public static final String PROXY_HEADER_KEY = ProxyHandler.PROXY_HEADER_KEY;
	
	private static final Log logger = LogFactory.getLog( ThreadDumpAllHandler.class);

	public static final String PROXY_HEADER_VALUE = ProxyHandler.PROXY_HEADER_VALUE;
	/**
	 * Read timeout in seconds; it is multiplied by 1000 per request, so the default 60 becomes
	 * 60000 ms.
	 */
	private static int readtimeout = 60;
	static{
        // A non-numeric property value throws NumberFormatException during class initialisation.
        readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
	}
	
	public ThreadDumpAllHandler(String context ) {
		super(context );
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// A true result means ClassicTo404 has already answered the exchange, so nothing more is
		// written.
		boolean disable = ClassicTo404.redirectTo404(exchange);
		if(disable){
			return ;
		}
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		// Ensures an operation context exists on this thread before the node lookup and the
		// resource lookups run.
		OperationContextCreator.getOrCreateForBos(); 
		HashMap<String, String> proxyHeader = new HashMap<String,String>();
		proxyHeader.put( PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		String handlerUrl = super.getInnerHandlerUrl();
		String homeUrl = UrlUtils.getHomeUrl(exchange, handlerUrl);

		// Only the exact text "true" turns a flag on; a missing or other value leaves it false.
		boolean allThread = params.get("allThread") == null ? false : params.get("allThread").equals("true");		
		boolean live = params.get("live") == null ? false : params.get("live").equals("true");
		String threadName = params.get("threadname");
		// Links in the title point back to this handler under the home URL.
		handlerUrl = homeUrl + "threaddumpall";
		List<NodeInfo> serverNodes = new ArrayList<NodeInfo>();
		try { 
			serverNodes = ThreadDumpUtil.getSortedNodeInfos();
			outPrintTitle( out, serverNodes, params, null, handlerUrl) ;
			String str = sw.toString();
			byte[] bytes = str.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// A length of 0 selects chunked transfer, so node replies can be streamed as they
			// arrive; status 202 is fixed once sent.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, 0);
			exchange.getResponseBody().write(bytes); 
			
			// Encoded once here and reused in every node URL.
			final String encodedThreadName = threadName != null ? URLEncoder.encode(threadName, "UTF-8") : null;
			if(allThread){
				// For example, live=true with threadname RpcRequest gives
				// ".../monitor0/threaddumpproxy?proxyurl=/monitor/proxy&live=true&threadname=RpcRequest".
				List<String> nodeUrls = serverNodes.stream().map(node -> node.getMonitorUrl(false)+"/monitor0/threaddumpproxy?proxyurl="	+ "/monitor/proxy" 
						+ ( live ? ( "&live=" + "true" ) : ( "&live=" + "false" )   )
						+(encodedThreadName != null ? ("&threadname="+encodedThreadName) : "")
						).collect(Collectors.toList()); 
				for (String nodeUrl : nodeUrls) {
					StringWriter nodeSw = new StringWriter();
					PrintWriter nodePw = new PrintWriter(nodeSw);
					String response = "";
					try{
						// Connect timeout is 5000 ms; an exception from one node is caught here,
						// so the remaining nodes are still queried.
						response = HttpClients.get(nodeUrl, proxyHeader, 5000, readtimeout *1000);
						nodePw.println(response);
					}catch(Exception e){
						response = outPrintlnException(nodeUrl);
						nodePw.println(response);
					} 
					String nodeStr = nodeSw.toString();
					byte[] nodeBytes = nodeStr.getBytes("UTF-8");
					exchange.getResponseBody().write(nodeBytes);
					// Flushing after each node lets the client see partial output while slower
					// nodes are still answering.
					exchange.getResponseBody().flush();
					nodePw.close();
					nodeSw.close();
				}
			}else {
				// Without allThread, no live or threadname filter is forwarded to the nodes.
				List<String> nodeUrls = serverNodes.stream().map(node -> node.getMonitorUrl(false)+"/monitor0/threaddumpproxy?proxyurl="	+ "/monitor/proxy"    
						).collect(Collectors.toList());
				for (String nodeUrl : nodeUrls) {
					StringWriter nodeSw = new StringWriter();
					PrintWriter nodePw = new PrintWriter(nodeSw);
					String response = "";
					try{
						response = HttpClients.get(nodeUrl, proxyHeader, 5000, readtimeout *1000);
						nodePw.println(response);
					}catch(Exception e){
						response = outPrintlnException(nodeUrl);
						nodePw.println(response);
					} 
					String nodeStr = nodeSw.toString();
					byte[] nodeBytes = nodeStr.getBytes("UTF-8");
					exchange.getResponseBody().write(nodeBytes);
					exchange.getResponseBody().flush();
					nodePw.close();
					nodeSw.close();
				}
			}
		}catch(Exception e){
			logger.error("threaddumpall failed", e);
			// A response code of -1 means headers were not sent yet; after the 202 is sent, a
			// failure is only logged.
			if (exchange.getResponseCode() == -1) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
			}
		}
		out.close();
		sw.close();
		// Closing the exchange ends the chunked response.
		exchange.close();
	}

	
	
	/**
	 * Builds a centred heading with a localized message and the failing node URL.
	 */
	private String outPrintlnException(String nodeUrl) {
		String title = Resources.getString("节点堆栈请求异常", "ThreadDumpAllHandler_3", "bos-monitor") +":"+ nodeUrl; 
		return "<center><h1>" + title + "</h1></center>&nbsp;";
	} 
	
	/**
	 * The title reports the node count; handle0 passes null as proxyurl, and encodeProxy turns
	 * each target into a link.
	 */
	private void outPrintTitle(PrintWriter out, List<NodeInfo> serverNodes, Map<String, String> params, String proxyurl, String uri) {
		String title = Resources.getString("集群线程堆栈", "ThreadDumpAllHandler_1", "bos-monitor"); 
		out.println("<title>" + title + "</title>");
		out.println("<center><h1>" + title + "(" + serverNodes.size() + Resources.getString("个节点)", "ThreadDumpAllHandler_2", "bos-monitor") + "</h1></center>");
		out.println("<tr>");
		// The six links pair three thread filters (none, http-request-pool, RpcRequest) with
		// live=false and live=true.
		out.println(new StringBuilder().append(LINK_CELL_PRE)
				.append(ThreadDumpUtil.encodeProxy(uri + "?allThread=true" + "&live=false", proxyurl)).append(">")
			.append("All thread").append(LINK_CELL_SUF).toString());

		out.println(new StringBuilder().append(LINK_CELL_PRE)
				.append(ThreadDumpUtil.encodeProxy(uri + "?allThread=true" + "&live=true", proxyurl)).append(">")
			.append("living thread").append(LINK_CELL_SUF).toString());
		 
 
		out.println(new StringBuilder().append(LINK_CELL_PRE).append(
				ThreadDumpUtil.encodeProxy(uri + "?allThread=true" + "&threadname=http-request-pool&live=false", proxyurl))
				.append(">").append("web request thread").append(LINK_CELL_SUF).toString());
		
		out.println(new StringBuilder().append(LINK_CELL_PRE).append(
				ThreadDumpUtil.encodeProxy(uri + "?allThread=true" + "&threadname=http-request-pool&live=true", proxyurl))
				.append(">").append("living web request thread").append(LINK_CELL_SUF).toString());
		
		
		out.println(new StringBuilder().append(LINK_CELL_PRE).append(
				ThreadDumpUtil.encodeProxy(uri + "?allThread=true" + "&threadname=RpcRequest"+ "&live=false", proxyurl))
				.append(">").append("service thread").append(LINK_CELL_SUF).toString());
		
		
		out.println(new StringBuilder().append(LINK_CELL_PRE).append(
				ThreadDumpUtil.encodeProxy(uri + "?allThread=true" + "&threadname=RpcRequest"+ "&live=true", proxyurl))
				.append(">").append("living service thread").append(LINK_CELL_SUF).toString());
		
		out.println("</tr>" + "<br><br>");
	} 

	/**
	 * The href value is left unquoted, and the caller appends the closing ">" after the encoded
	 * URL.
	 */
	private static final String LINK_CELL_PRE = "<td valign=top><a href=";
	private static final String LINK_CELL_SUF = "</a></td>&nbsp;";
	 
	
}
