/*
 * Serves a node health page as HTML, or, when malfunction simulation is enabled by a JVM system
 * property and the request names a simulation type, starts, stops or reports that simulation
 * instead. handle0 parses the raw query into a map and takes one of those two paths. The health
 * path builds the whole page in one StringBuilder and sends it with a single writeHtml call. Any
 * exception on either path becomes a short error page and a log entry.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.service.simulation.Simulate;
import kd.bos.monitor.service.simulation.SimulationFactory;
import kd.bos.monitor.util.UriQuery;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorValInfo;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;
import kd.bos.mservice.monitor.healthmanage.node.NodeHealth;
import kd.bos.util.resource.Resources;

/**
 * 健康检测
 */
public class NodeHealthHandler extends InnerHandler {

    private static final Log logger = LogFactory.getLog(NodeHealthHandler.class);

    public NodeHealthHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        try {
            // The query map supplies simulationtype, recover and showcanresponse; any other
            // parameter is ignored.
            Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());

            // Boolean.getBoolean reads a system property, not a query parameter, so a request
            // alone can never switch simulation on; an unset property gives false.
            boolean enableSimulation = Boolean.getBoolean("node.malfunction.simulation.enable");
            if (enableSimulation) {
                String simulationtype = params.get("simulationtype");
                if (simulationtype != null) {
                    // Only the exact string "true" means recovery, so recover=TRUE or recover=1
                    // takes the start path.
                    boolean isRecovery = "true".equals(params.get("recover"));
                    praseSimultation(simulationtype, exchange, isRecovery);
                    // Returning here keeps the health page from being written as a second response
                    // on the same exchange.
                    return;
                }
            }

            // Indicators are fetched even when the table below is hidden by the showhealth
            // property.
            List<IndicatorValInfo> indicatorsLs = IndicatorsInspect.getAllHelathIndicators();

            boolean isShowCansresponse = "true".equals(params.get("showcanresponse"));
            StringBuilder sb = new StringBuilder();

            NodeInfo ninfo = MonitorConfig.getNodeInfo();
            String ip = ninfo.getIp() + ":" + ninfo.getWebPort();
            String title = Resources.getString("", "NodeHealthHandler_1", "bos-monitor") + "" + ip + "/" + Instance.getInstanceId();
            sb.append("<h1 id='").append(ip).append("'>").append(title).append("</h1>");

            // The property defaults to "true", so the table appears unless it is set to some other
            // value; "TRUE" hides it because the comparison is exact.
            if ("true".equals(System.getProperty("node.malfunction.showhealth", "true"))) {
                sb.append("<tr>");
                sb.append("</tr><br><br>");
                sb.append(" node health  is : ");
                sb.append(NodeHealth.getNodeHealth()).append("<br/>indicator detail:<br/>");
                sb.append("<table border=\"1\" cellpadding=\"5\"> <tr><th>name</th><th>value</th><th>detail</th></tr>");
                for (IndicatorValInfo indicator : indicatorsLs) {
                    sb.append("<tr>");
                    // HealthLevel.from turns the indicator's raw level into the level shown in the
                    // value column.
                    sb.append("<td> ").append(indicator.getName()).append(" </td><td> ").append(HealthLevel.from(indicator.getLevel())).append(" </td><td> ").append(indicator.getHealthDetail())
                            .append("</td>");
                    sb.append("</tr>");
                }
                sb.append("</table>");
            }
            // canResponse is appended after the table and is independent of the showhealth
            // property.
            if (isShowCansresponse) {
                sb.append("<br/> canResponse:").append(NodeHealth.canResponse());
            }

            writeHtml(sb.toString(), exchange);

        } catch (Exception e) {
            // The error page carries the exception's toString, so the class name and message reach
            // the caller while the stack trace goes only to the log.
            writeHtml("featch exception ! " + e, exchange);
            logger.error("featch exception exception", e);
        }

    }

    /**
     * A type that the factory does not know yields a message only. A recover request calls stop
     * whether or not the simulation is running. Otherwise start is called only when the simulation
     * is not already running, and a repeat request reports its current status instead of starting
     * it twice.
     */
    private void praseSimultation(String simulationtype, HttpExchange exchange, boolean isRecovery) throws IOException {
        Simulate simulate = SimulationFactory.getSimulate(simulationtype);
        if (simulate != null) {
            if (isRecovery) {
                simulate.stop();
                writeHtml(Resources.getString("恢复故障模拟:  ", "NodeHealthHandler_2", "bos-monitor") + simulationtype, exchange);
            } else {
                if (!simulate.isStart()) {
                    // The message is written before start() is called, so the response goes out
                    // before the simulation begins.
                    writeHtml(Resources.getString("开始故障模拟:  ", "NodeHealthHandler_3", "bos-monitor") + simulationtype, exchange);
                    simulate.start();
                } else {
                    writeHtml(Resources.getString("开始故障模拟:  ", "NodeHealthHandler_3", "bos-monitor") + simulationtype + "<br>   " + simulationtype + Resources.getString("故障模拟进行中,当前状态 :<br>", "NodeHealthHandler_4", "bos-monitor") + simulate.getStatus(), exchange);
                }
            }
        } else {
            // Only on this branch, where the type matched no simulation, is the raw parameter
            // echoed after passing through cleanXSSParam.
            writeHtml(Resources.getString("未知的故障模拟:  ", "NodeHealthHandler_6", "bos-monitor") + cleanXSSParam(simulationtype), exchange);
        }
    }

    /**
     * Prints a centred title made of a localised label, the node IP without the port, and the
     * instance id, using the IP as the heading's id.
     */
    private void outPrintTitle(PrintWriter out, Map<String, String> params, String proxyurl, String uri, boolean isWebNode) {

        String ip = MonitorConfig.getNodeInfo().getIp();
        String title = Resources.getString("线程堆栈", "NodeHealthHandler_5", "bos-monitor") + ":" + ip + "/" + Instance.getInstanceId();

        out.println("<center><h1 id='" + ip + "'>" + title + "</h1></center>");
        out.println("<tr>");
        out.println("</tr><br><br>");
    }
}
