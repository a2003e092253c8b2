/*
 * Renders the classic cluster monitoring home page as one HTML document served through the JDK
 * HTTP server. handle0 first lets ClassicTo404 end the request. It then fetches all known nodes
 * sorted by start timestamp and groups them by app name in a sorted map. For each app,
 * renderAppName writes a table whose rows combine a detail cell from createDetailHtml and an
 * action cell from createActionHtml. Most per-node links come from the create*Url helpers, which
 * wrap a node's monitor URL plus a path into a "proxy?url=" link. Guests see only the actions that
 * guestExcludeActions does not filter out.
 */
package kd.bos.monitor.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.auth.Auther;
import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.util.resource.Resources;

public class ClassicHomeHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(ClassicHomeHandler.class);

    /**
     * Templates are loaded once when the class is initialized and reused by every request
     * afterwards.
     */
    private static String TRACELOGFORMTEMPLATE = TemplateUtil.loadTemplate("/bos-monitor/log/tracelogform.template");
    private static String TRACEZIPKINFORMTEMPLATE = TemplateUtil.loadTemplate("/bos-monitor/log/tracezipkinform.template");

    /**
     * Shared HTML fragments: TARGET_BLANK closes an href value opened with a single quote and ends
     * the opening a tag, and SPAN_HREF starts with "|" so each action after the first is preceded
     * by a separator.
     */
    private static final String TARGET_BLANK = "' target='_blank'>";
    private static final String SPAN_HREF = "|<span><a href='";
    private static final String A_SPAN = "</a></span> ";
    private static final String TITLE_SUF_BASEURL = ")&baseurl=";
    private static final String UTF8 = "UTF-8";
    private static final String TD_SUF = "</td>";

    @Override
    public void handle0(final HttpExchange exchange) throws IOException {

        // When ClassicTo404 reports the classic page as disabled it has already answered the
        // exchange, so returning here avoids writing a second response.
        boolean disable = ClassicTo404.redirectTo404(exchange);
        if (disable) {
            return;
        }
        // Base URL of this monitor, used as the prefix of the AlgoX link that each node row
        // builds.
        String urlHost = UrlUtils.getHomeUrl(exchange, null);

        // The page is built in memory first so that its exact byte length is known before
        // sendResponseHeaders is called.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);


        OperationContextCreator.getOrCreateForBos();

        try {
            // Nodes are sorted oldest first, and the grouping below appends in that order, so each
            // app table lists its nodes by start time.
            List<NodeInfo> serverNodes = getSortedNodeInfos();

            String clusterName = Instance.getClusterName();
            // A null cluster name selects the reduced page, which has no cluster-wide links, no
            // log query links and no trace forms.
            if (clusterName != null) {


                pw.println("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
                        +"<meta http-equiv='pragma' content='no-cache'>"
                        +"<meta http-equiv='cache-control' content='no-cache'>"
                        + "<meta http-equiv='expires' content='0'>"
                        + "<meta http-equiv='X-UA-Compatible' content='IE=EmulateIE9'/>"
                        +"<title>"+ Resources.getString("集群监控", "HomeHandler_0", "bos-monitor") +"</title></head></html>");
                pw.println("<font face=\"Helvetica Neue\"><center><h1>" + Resources.getString("集群监控", "HomeHandler_1", "bos-monitor") + "("
                        + clusterName + ")</h1></center>");
                pw.println("<div>");
                // With only a cluster name, the log query link is just
                // "logquery?clusterName=<name>", for example "logquery?clusterName=c1" for cluster
                // "c1".
                pw.println("<a href='" + createLogQueryUrl(clusterName, urlHost) + TARGET_BLANK +
                          Resources.getString("日志查询(集群范围)", "HomeHandler_2", "bos-monitor")+"</a>");
                pw.println("<span>|</span> <a href='newthreaddump' target='_blank'>" + Resources.getString("堆栈查询(集群范围)", "HomeHandler_15", "bos-monitor") +"</a>");
                pw.println("<span>|</span> <a href='clusternodehealth' target='_blank'>" + Resources.getString("健康状况(集群)", "HomeHandler_16", "bos-monitor") + "</a>");
                pw.println("<span>|</span> <a href='servicecatalog' target='_blank'>"+ Resources.getString("服务目录", "HomeHandler_17", "bos-monitor") + "</a>");
                // The call-chain link is shown only when the zipkin URL system property is set;
                // the link itself is the relative path "tc/".
                String zipkinUrl = System.getProperty(MonitorConfigKeys.KEY_ZIPKIN_URL);
                if (zipkinUrl != null) {
                    if (!zipkinUrl.endsWith("/")) {
                        zipkinUrl += "/";
                    }
                    pw.println("<span>|</span> <a href='tc/' target='_blank'>" + Resources.getString("查看调用链", "HomeHandler_3", "bos-monitor") + "</a>");
                }
                pw.println("<span>|</span> <a href='rabbit' target='_blank'>" + Resources.getString("MQ监控", "HomeHandler_4", "bos-monitor") + "</a>");
                pw.println("<span>|</span> <a href='redis' target='_blank'>" + Resources.getString("redis监控", "HomeHandler_5", "bos-monitor") + "</a>");
                pw.println("</div>");
                pw.println("<br/>");

                // TreeMap keys order the app sections alphabetically, and nodes whose app name is
                // null are left off the page entirely.
                TreeMap<String, List<NodeInfo>> map = new TreeMap<>();
                for (NodeInfo nodeInfo : serverNodes) {
                    String appName = nodeInfo.getAppName();
                    if (appName == null) {
                        continue;
                    }
                    List<NodeInfo> list = map.get(appName);
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(appName, list);
                    }
                    list.add(nodeInfo);
                }

                for (Map.Entry<String, List<NodeInfo>> entry : map.entrySet()) {
                    // The guest check is made per app section and decides which action links each
                    // node row gets.
                    renderAppName(pw, clusterName, entry.getKey(), entry.getValue(), urlHost, Auther.isGuestUser(exchange));
                }
                renderTraceLogForm(pw);
                // The request path is handed to the zipkin form, which trims one trailing slash
                // and HTML-escapes it.
                String reqPath = exchange.getRequestURI().getPath();
                renderTraceZipkinForm(pw, reqPath);
                pw.println("</font>");
            } else {
                pw.println("<font face=\"Helvetica Neue\"><title>" + Resources.getString("集群监控", "HomeHandler_0", "bos-monitor") + "</title>");
                pw.println("<center><h1>" + Resources.getString("集群监控", "HomeHandler_6", "bos-monitor") + "</h1></center>");
                pw.println("<br/>");

                // Same grouping as the cluster branch: sorted app names, and null app names are
                // skipped.
                TreeMap<String, List<NodeInfo>> map = new TreeMap<>();
                for (NodeInfo nodeInfo : serverNodes) {
                    String appName = nodeInfo.getAppName();
                    if (appName == null) {
                        continue;
                    }
                    List<NodeInfo> list = map.get(appName);
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(appName, list);
                    }
                    list.add(nodeInfo);
                }

                for (Map.Entry<String, List<NodeInfo>> entry : map.entrySet()) {
                    renderAppName(pw, clusterName, entry.getKey(), entry.getValue(), urlHost, Auther.isGuestUser(exchange));
                }
                pw.println("</font>");
            }
            String str = sw.toString();
            // Encoding to UTF-8 matches the Content-Type header, and the length counts bytes
            // rather than characters, so a three-byte Chinese character adds 3.
            byte[] bytes = str.getBytes(UTF8);

            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The declared length equals bytes.length, so the single write below fills the body
            // exactly.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();

        } catch (Exception t) {
            // Any failure is only logged; nothing further is written to the exchange from this
            // path.
            logger.error("classic home exception", t);
        } finally {
            // Closing the PrintWriter also closes the in-memory StringWriter; the exchange is
            // closed only on the success path above.
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }

    }

    /**
     * Drops one trailing slash, escapes the path and substitutes it for {zipkinUrl}, so
     * "/monitor/" becomes "/monitor"; a null path prints the configuration hint instead.
     */
    private void renderTraceZipkinForm(PrintWriter pw, String contextPath) {
        String url = contextPath;
        if (url != null) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            pw.println(TRACEZIPKINFORMTEMPLATE.replace("{zipkinUrl}", escapeHtml(url)));
        } else {
            String message ="<div>"+Resources.getString("请配置", "HomeHandler_7", "bos-monitor") + "monitor.zipkin.url" + Resources.getString("以查看调用链</div>", "HomeHandler_8", "bos-monitor");
            pw.println(message);
        }
    }

    /**
     * Replaces the five HTML-special characters with entities so the value can sit inside a quoted
     * attribute, for example "a'b" becomes "a&#39;b"; a null argument would throw, which is why
     * the caller checks for null first.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The template is printed as loaded, with no placeholder substitution.
     */
    private void renderTraceLogForm(PrintWriter pw) {
        pw.println(TRACELOGFORMTEMPLATE);
    }

    /**
     * Plain comma-separated text: the web port appears only if set, and the service port together
     * with the Dubbo and MQ flags only if a service port is set, so a web-only node yields
     * "startAt:…,hostIp:…,web port:8080".
     */
    private String createDetailHtml(NodeInfo nodeInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("startAt:").append(nodeInfo.getStartTime());
        sb.append(",hostIp:").append(nodeInfo.getHostIp());
        if (nodeInfo.getWebPort() != null) {
            sb.append(",web port:").append(nodeInfo.getWebPort());
        }
        if (nodeInfo.getMservicePort() != null) {
            sb.append(",service port:").append(nodeInfo.getMservicePort());
            sb.append(",registerDubboZk:").append(nodeInfo.isDubboRegister());
            sb.append(",registerMQConsumer:").append(nodeInfo.isMqConsumerRegister());
        }
        return sb.toString();
    }

    /**
     * The title is "label(ip/instanceId)" and baseurl is the node's monitor URL; the whole path is
     * then percent-encoded as one parameter by createProxyUrl.
     */
    private String createMetricUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/metric?title=" + Resources.getString("指标监控", "HomeHandler_9", "bos-monitor") + "(" + nodeInfo.getIp() + "/"
                + nodeInfo.getInstanceId() + TITLE_SUF_BASEURL + nodeInfo.getMonitorUrl(false);
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    /**
     * Unlike the other links, this one skips createProxyUrl: it builds a proxy2 address on urlHost
     * that points at the node's host IP and host monitor port, encodes it as the server parameter,
     * and returns "" if encoding fails.
     */
    private String createAlgoXUrl(NodeInfo nodeInfo, String urlHost) {
        try {
            String flinkServer = URLEncoder.encode(urlHost + "proxy2/" + "abc/" + nodeInfo.getHostIp() + ":"
                    + nodeInfo.getHostMonitorPort() + "/monitor0/" + "algoxfp" + '/', "UTF-8");
            return urlHost + "algox/index?server=" + flinkServer;
        } catch (UnsupportedEncodingException e) {
            logger.error("UnsupportedEncodingException", e);
        }
        return "";
    }

    /**
     * Same title and baseurl pattern as the metric link, aimed at the connection pool page.
     */
    private String createPoolUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/metric-pool?title=" + Resources.getString("连接池监控", "HomeHandler_10", "bos-monitor") + "(" + nodeInfo.getIp() + "/"
                + nodeInfo.getInstanceId() + TITLE_SUF_BASEURL + nodeInfo.getMonitorUrl(false);
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    /**
     * Same title and baseurl pattern, aimed at the elk data page.
     */
    private String createElkUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/metric-elk?title=" + Resources.getString("elk数据监控", "HomeHandler_11", "bos-monitor") + "(" + nodeInfo.getIp() + "/"
                + nodeInfo.getInstanceId() + TITLE_SUF_BASEURL + nodeInfo.getMonitorUrl(false);
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    /**
     * Fixed path without a title or baseurl, wrapped by createProxyUrl.
     */
    private String createDataSourceUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/datasource";
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    /**
     * The title carries ip and instance id, but unlike the metric links this one adds no baseurl
     * parameter.
     */
    private String createThreadCpuThreadUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/top?title=" + Resources.getString("cpu采集", "HomeHandler_12", "bos-monitor") + "(" + nodeInfo.getIp() + "/"
                + nodeInfo.getInstanceId() + ")";
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    private String createMeminfoUrl(NodeInfo nodeInfo, String urlHost) {
        // Adds live=0 after the baseurl parameter, so it travels inside the encoded proxy url.
        String url = "/monitor0/meminfo?title=" + Resources.getString("内存对象信息", "HomeHandler_13", "bos-monitor") + "(" + nodeInfo.getIp() + "/"
                + nodeInfo.getInstanceId() + TITLE_SUF_BASEURL + nodeInfo.getMonitorUrl(false) + "&live=0";
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    private String createSpeedTestUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/speedtest";
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    private String createLBMonitor(NodeInfo nodeInfo, String urlHost) {
        // Same title and baseurl pattern, aimed at the node health charts page.
        String url = "/monitor0/nodehealthcharts?title=" + Resources.getString("健康负载监控", "HomeHandler_20", "bos-monitor") + "(" + nodeInfo.getIp() + "/"
                + nodeInfo.getInstanceId() + TITLE_SUF_BASEURL + nodeInfo.getMonitorUrl(false);
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    private String createDLockUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/dlock";
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    private String createThreaddumpUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/threaddump";
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    private String createServiceUrl(NodeInfo nodeInfo, String urlHost, String sName) {
        // sName is appended as given; the callers pass servicestatus, pauseservice or
        // resumeservice.
        String url = "/monitor0/service/" + sName;
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    private String createSystemPropertiesUrl(NodeInfo nodeInfo, String urlHost) {
        String url = "/monitor0/systemproperties";
        return createProxyUrl(nodeInfo, url, urlHost);
    }

    /**
     * The shorter overloads forward to the full one with null for the parts they lack, which
     * leaves those parameters off.
     */
    private String createLogQueryUrl(String clusterName, String urlHost) {
        return createLogQueryUrl(clusterName, null, urlHost);
    }

    private String createLogQueryUrl(String clusterName, String appName, String urlHost) {
        return createLogQueryUrl(clusterName, appName, null, urlHost);
    }

    /**
     * Adds appName and instanceId only when they are given, without encoding them, so ("c1",
     * "app", node n1) gives "logquery?clusterName=c1&appName=app&instanceId=n1".
     */
    private String createLogQueryUrl(String clusterName, String appName, NodeInfo nodeInfo, String urlHost) {
        String url = "logquery?clusterName=" + clusterName;
        if (appName != null) {
            url += "&appName=" + appName;
        }
        if (nodeInfo != null) {
            url += "&instanceId=" + nodeInfo.getInstanceId();
        }
        return url;
    }

    private String createProxyUrl(NodeInfo nodeInfo, String url, String urlHost) {
        StringBuilder sb = new StringBuilder("proxy?");
        try {
            String proxyurl = URLEncoder.encode(nodeInfo.getMonitorUrl(false) + url, UTF8);
            sb.append("url=").append(proxyurl);
        } catch (UnsupportedEncodingException e) {
            logger.error("UnsupportedEncodingException", e);
        }
        return sb.toString();
    }

    private String createActionHtml(String clusterName, String appName, NodeInfo nodeInfo, String urlHost, boolean isGuest) {
        StringBuilder sb = new StringBuilder("<div>");
        // The exclusion set is rebuilt from the system property on every call, so a guest row
        // reflects the property's current value.
        Set<ActionEnum> guestExcludeActions = guestExcludeActions();
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.THREADSTACK)) {
            sb.append("<span><a href='").append(createThreaddumpUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.THREADSTACK.getName()).append("</a></span>");
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.SYSTEMATTRIBUTES)) {
            sb.append(SPAN_HREF).append(createSystemPropertiesUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.SYSTEMATTRIBUTES.getName()).append("</a></span>");
        }
        // The per-node log query link also requires a cluster name, matching the reduced page
        // where no log links appear.
        if (clusterName != null && (!isGuest || !guestExcludeActions.contains(ActionEnum.NODELOGQUERY))) {
            sb.append(SPAN_HREF).append(createLogQueryUrl(clusterName, appName, nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.NODELOGQUERY.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.REALTIMEMONITOR)) {
            sb.append(SPAN_HREF).append(createMetricUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.REALTIMEMONITOR.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.ALGOX)) {
            sb.append(SPAN_HREF).append(createAlgoXUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.ALGOX.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.CONNECTIONPOOLMONITOR)) {
            sb.append(SPAN_HREF).append(createPoolUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.CONNECTIONPOOLMONITOR.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.DATASOURCE)) {
            sb.append(SPAN_HREF).append(createDataSourceUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.DATASOURCE.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.DLOCK)) {
            sb.append(SPAN_HREF).append(createDLockUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.DLOCK.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.MEMORYOBJECT)) {
            sb.append(SPAN_HREF).append(createMeminfoUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.MEMORYOBJECT.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.TESTSPEED)) {
            sb.append(SPAN_HREF).append(createSpeedTestUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.TESTSPEED.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.SERVICESTATUS)) {
            sb.append(SPAN_HREF).append(createServiceUrl(nodeInfo, urlHost, "servicestatus")).append(TARGET_BLANK)
                    .append(ActionEnum.SERVICESTATUS.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.STOPSERVICE)) {
            sb.append(SPAN_HREF).append(createServiceUrl(nodeInfo, urlHost, "pauseservice")).append(TARGET_BLANK)
                    .append(ActionEnum.STOPSERVICE.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.RECOVERYSERVICE)) {
            sb.append(SPAN_HREF).append(createServiceUrl(nodeInfo, urlHost, "resumeservice")).append(TARGET_BLANK)
                    .append(ActionEnum.RECOVERYSERVICE.getName()).append(A_SPAN);
        }
        if (!isGuest || !guestExcludeActions.contains(ActionEnum.LOADBLANCE)) {
            sb.append(SPAN_HREF).append(createLBMonitor(nodeInfo, urlHost)).append(TARGET_BLANK)
                    .append(ActionEnum.LOADBLANCE.getName()).append(A_SPAN);
        }
        sb.append("</div>");
        return sb.toString();
    }

    private void renderAppName(PrintWriter pw, String clusterName, String appName, List<NodeInfo> list, String urlHost,
                               boolean isGuest) {
        // Writes the app header, plus an app-level log link when a cluster name is known, then one
        // table row per node in the list's order.
        pw.println("<div class='AppList' style='border:1;'>");
        pw.println("<div><h2 style='display : inline;'>appName:" + appName
                + " </h2>&nbsp;&nbsp;&nbsp;"
                + (clusterName != null ? "<a href='" + createLogQueryUrl(clusterName, appName, urlHost) + TARGET_BLANK +
                Resources.getString("应用日志查询", "HomeHandler_14", "bos-monitor")+"(" + appName + ")</a>" : "") + "</div>");
        pw.println("<table border=1>");
        pw.println("<tr><td align=middle style='width:20%'>Instance Id</td>" + "<td>IP</td>"
                + "<td align=middle>Detail</td>" + "<td align=middle style='width:40%'>Actions</td></tr>");
        for (NodeInfo nodeInfo : list) {
            pw.print("<tr>");
            pw.println(new StringBuilder().append("<td valign=top >").append(nodeInfo.getInstanceId()).append("</td>")
                    .append("<td valign=top>").append(nodeInfo.getIp()).append(TD_SUF).append("<td valign=top>")
                    .append(createDetailHtml(nodeInfo)).append(TD_SUF).append("<td valign=top >")
                    .append(createActionHtml(clusterName, appName, nodeInfo, urlHost, isGuest)).append(TD_SUF)
                    .toString());
            pw.print("</tr>");
        }
        pw.println("</table>");
        pw.println("</div><br/>");
    }

    private ArrayList<NodeInfo> getSortedNodeInfos() {
        ArrayList<NodeInfo> list = MonitorServerService.getAllNodes();
        // Sorts the returned list in place by ascending start timestamp; Long.compare avoids the
        // overflow a subtraction of two longs could cause.
        Collections.sort(list, (o1, o2) -> Long.compare(o1.getStartTimestamp(), o2.getStartTimestamp()));
        return list;
    }

    private Set<ActionEnum> guestExcludeActions() {
        Set<ActionEnum> set = new HashSet<>();
        String excludeActionStr = System.getProperty(MonitorConfigKeys.KEY_GUEST_EXCLUDE_ACTION);
        // without configuration, guests may not see data sources or control services
        if (excludeActionStr == null || excludeActionStr.length() <= 0) {
            excludeActionStr = "dataSource,serviceStatus,stopService,recoveryService";
        }
        // Each comma-separated token is trimmed and looked up with ActionEnum.valueOfNumber, and
        // tokens that match nothing are skipped rather than causing an error.
        for (String str : excludeActionStr.split(",")) {
            ActionEnum actionEnum = ActionEnum.valueOfNumber(str.trim());
            if (actionEnum != null) {
                set.add(actionEnum);
            }
        }
        return set;
    }

}
