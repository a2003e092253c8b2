/*
 * Forwards requests under /algoxfp/ to the AlgoX cluster's monitor URL and writes the remote reply
 * back as JSON. Any failure, including the remote fetch, is written as an HTML stack trace, and
 * the exchange is closed in both cases.
 */
package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;

import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.context.RequestContextCreator;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExceptionHandler;
import kd.bos.monitor.util.HttpClients;

public class FlinkProxyHandler extends AbstractHttpHandler
{
	private static final String PROXY_PATH = "/algoxfp/";
	
	/**
	 * Read timeout in seconds, taken from the system property monitor.proxy.readtimeout with a
	 * default of 60, and multiplied by 1000 for the call.
	 */
	private static final int READTIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

	@Override
	public void handle0(HttpExchange pExchange) throws IOException
	{
		try {
			URI uri = pExchange.getRequestURI();
			String reqPath = uri.getPath();
			int pos = reqPath.indexOf(PROXY_PATH);
			RequestContextCreator.createForPreheat("0", "0");
			String monitorUrl = ClusterFactory.getFactory().getClusterClient().getMonitorUrl();
			// For example, /m/algoxfp/jobs/overview becomes monitorUrl + "/jobs/overview", because
			// everything after the first /algoxfp/ is kept.
			reqPath = monitorUrl + "/" + reqPath.substring(pos+PROXY_PATH.length());
			// The connect timeout is fixed at 5000 ms.
			String response = HttpClients.get(reqPath, null, 5000, READTIMEOUT * 1000);
			writeJson(response, pExchange);
		} catch(Exception e) 
		{
			writeHtml(ExceptionHandler.getExceptionStackTrace(e), pExchange);
		}
		pExchange.close();
	}
}
