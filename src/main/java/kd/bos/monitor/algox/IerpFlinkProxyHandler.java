/*
 * Proxies AlgoX monitor requests for a region that is named between two '+' characters in the
 * path. Job progress and saved job details are answered locally from JobSession and from the job
 * monitor's stored FJOBDETAILS map. All other paths are fetched from that region's cluster monitor
 * URL. The reply is written as JSON or, on any failure, as an HTML stack trace, and the exchange
 * is closed afterwards.
 */
package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.monitor.AlgoXJobMonitor;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.monitor.MonitorCommonKeys;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExceptionHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class IerpFlinkProxyHandler extends AbstractHttpHandler {

	private static final String PROXY_PATH = "/algoxfp/";

	private static final int READTIMEOUT = Integer
			.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Calls handle0 directly instead of going through the base class's handle.
		handle0(exchange);
	}

	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		URI uri = pExchange.getRequestURI();
		String reqPath = uri.getPath();
		int pos = reqPath.indexOf(PROXY_PATH);
		char regionSplit = MonitorCommonKeys.ALGOX_REGION_SPLIT;
		// For /m/algoxfp/+eu+jobs/overview, the '+' characters sit at 11 and 14, so the region is
		// eu. Removing +eu+ leaves /m/algoxfp/jobs/overview, and the earlier pos still applies
		// because the region lies after the proxy prefix.
		int regionStartIndex = reqPath.indexOf(regionSplit);
		int regionEndIndex = reqPath.lastIndexOf(regionSplit);
		String region = reqPath.substring(regionStartIndex + 1, regionEndIndex);
		reqPath = reqPath.replace(regionSplit + region + regionSplit, "");
		try {
			reqPath = "/" + reqPath.substring(pos + PROXY_PATH.length());
			Object reqPathData = readJobData(reqPath);
			String response;
			if (reqPathData != null) {
				response = String.valueOf(reqPathData);
			} else {
				String monitorUrl = ClusterFactory.getFactory().getClusterClient().getMonitorUrl(region);
				reqPath = monitorUrl + "/" + reqPath;
				response = HttpClients.get(reqPath, null, 5000, READTIMEOUT * 1000);
			}
			writeJson(response, pExchange);
		} catch (Exception e) {
			writeHtml(ExceptionHandler.getExceptionStackTrace(e), pExchange);
		}
		pExchange.close();
	}

	private Object readJobData(String reqPath) throws IOException {
		// A path such as /jobs/abc/progress splits into "", jobs, abc and progress, so index 2
		// holds the job id.
		if (reqPath.startsWith("/jobs/") && reqPath.endsWith("progress")) {
			String[] tempArr = reqPath.split("/");
			String id = tempArr[2];
			return JobSession.getJobProgress(id);
		} else if (reqPath.startsWith("/jobs/") && !"/jobs/overview".equals(reqPath)) {
			String[] tempArr = reqPath.split("/");
			// A path of /jobs/ splits into only two elements, so this guard keeps tempArr[2] in
			// range.
			if (tempArr.length < 3) {
				return null;
			}
			AlgoXJobMonitor aMonitor = AlgoXJobMonitorFactory.getAlgoXJobMonitor();
			Map<String, Object> dataMap = aMonitor.query(tempArr[2]);
			if (dataMap == null) {
				return null;
			}
			Object jobDetails = dataMap.get("FJOBDETAILS");
			String jobDetailsStr = jobDetails == null ? null : String.valueOf(jobDetails);
			if (StringUtils.isNotEmpty(jobDetailsStr)) {
				Map jobDetailMap = JSONUtils.cast(jobDetailsStr, Map.class);
				return jobDetailMap.get(reqPath);
			}
		}
		return null;
	}
}
