/*
 * Renders the cluster's service catalog as an HTML page: a heading, then one table for each
 * service type in the catalog's type-to-definitions map. Each row describes one service definition
 * and ends with a nested table of its methods. The page is built in one StringBuilder and written
 * once; any exception turns into an error page and a log entry. Two helpers supply placeholder
 * text for null description fields and null app ids.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 服务目录Handler
 */
public class ServiceCatalogHandler extends InnerHandler {

    private static final Log logger = LogFactory.getLog(ServiceCatalogHandler.class);

    public ServiceCatalogHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        try {
            // Tables appear in the map's own iteration order, one per key, each listing that key's
            // definitions in list order.
            Map<String, List<MServiceDefineMeta>> typeServiceDefinesMap = ServiceCatalogFactory.getCatalog().getServiceDefineOfType();
            StringBuilder sb = new StringBuilder();
            NodeInfo ninfo = MonitorConfig.getNodeInfo();
            // ip:port becomes the heading's id, while the visible title shows only the cluster
            // name.
            String ip = ninfo.getIp() + ":" + ninfo.getWebPort();
            String title = "Service Catalog of " + Instance.getClusterName();
            sb.append("<h1 id='").append(ip).append("'>").append(title).append("</h1>");

            typeServiceDefinesMap.forEach((type, serviceDefineLs) -> {
                // A fresh counter for each type restarts Index at 1 in every table; an
                // AtomicInteger is used because the lambda cannot reassign a captured local int. A
                // type with three services shows 1, 2, 3.
                AtomicInteger ai = new AtomicInteger(0);
                sb.append("<br>").append(type).append("</br>");
                sb.append("<table border=\"1\" cellpadding=\"5\"> <tr>")
                        .append("<th>Index</th>").append("<th>服务名</th>").append("<th>服务分组</th>").append("<th>应用</th>")
                        .append("<th>传输协议</th>")
                        .append("<th>编码协议</th>")
                        .append("<th>服务接口</th>")
                        .append("<th>实现类</th>")
                        .append("<th>描述</th>")
                        .append("<th>方法</th></tr>");
                serviceDefineLs.forEach(sd -> {
                    sb.append("<tr>");

                    sb.append("<td> ").append(ai.incrementAndGet()).append(" </td> "); //Index
                    // Group, protocols, codecs and implementation class are appended as they are,
                    // so a null appears as the text "null"; only interface and description go
                    // through showString.
                    sb.append("<td> ").append(sd.getServiceName()).append(" </td><td> ") //服务名
                            .append(sd.getGroup()).append(" </td><td> ") //group
                            .append(appidsToString(sd.getAppIds())).append(" </td><td> ") //app
                            .append(sd.getTransProtocolTypes()).append(" </td><td> ") //传输协议
                            .append(sd.getDataCodecs()).append(" </td><td> ") //编码协议
                            .append(showString(sd.getServiceInterface())).append(" </td><td> ")
                            .append(sd.getServiceImplClass()).append(" </td><td> ")
                            .append(showString(sd.getServiceDesc())).append("</td>");
                    //方法，子表格
                    StringBuilder sbMethod = new StringBuilder("<table border=\"0\" cellpadding=\"2\" align=\"center\"> <tr><th>Method</th><th>requestPath</th><th>descript</th></tr>");
                    // Each method adds one sub-table row of name, request path and description.
                    for (MServiceDefineMeta.MethodDefine md : sd.getMethods()) {
                        sbMethod.append("<tr><td>").append(md.getServiceMethodName())
                                .append("</td><td align=\"center\">").append(md.getServiceMethodPath())
                                .append("</td><td align=\"center\">").append(md.getServiceMethodDesc())
                                .append("</td></tr>");
                    }
                    sbMethod.append("</table>");
                    // The finished method sub-table fills the last column of the row.
                    sb.append(" </td><td> ").append(sbMethod).append("</td>");

                    sb.append("</tr>");
                });
                // Closes this type's table before the next map entry starts a new one.
                sb.append("</table>");

            });
            writeHtml(sb.toString(), exchange);

        } catch (Exception e) {
            writeHtml("featch exception ! " + e, exchange);
            logger.error("featch exception exception", e);
        }

    }

    /**
     * Null becomes the placeholder "无" so an empty cell is not shown as "null".
     */
    private String showString(String s) {
        return s == null ? "无" : s;
    }

    /**
     * Null app ids mean the service is shown for "all" apps; otherwise the ids are comma-joined,
     * so {"a","b"} gives "a,b".
     */
    private String appidsToString(String[] args) {
        if (args == null) {
            return "all";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String arg : args) {
                sb.append(sb.length() > 0 ? "," : "").append(arg);
            }
            return sb.toString();
        }
    }
}
