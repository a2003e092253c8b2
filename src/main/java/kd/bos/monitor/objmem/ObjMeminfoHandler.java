/*
 * Serves a small monitoring page showing a per-class heap histogram of the running JVM. handle0
 * reads request parameters into a CollectTask, loads a page resource, asks the collector for a
 * histogram, and fills the page's placeholders through replaceContent before sending it. A
 * collection runs on every request whose resource exists, not only for the index page. The process
 * id is worked out once and cached in a static field that all handlers share.
 */
package kd.bos.monitor.objmem;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.objmem.collector.OSMemInfoCollector;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class ObjMeminfoHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(ObjMeminfoHandler.class);

    /**
     * Resource folder prefix that is joined to the request path to locate page files.
     */
    private final String resourcePath;

    /**
     * Path prefix the handler is mounted under; it is stripped from request paths and used to
     * build the page's own url.
     */
    private String context;

    /**
     * Set to an OSMemInfoCollector in the constructor; handle0 passes each task to it.
     */
    private MemInfoCollector collector;

    public ObjMeminfoHandler(String resourcePath, String context) {
        this.resourcePath = resourcePath;
        this.context = context;
        collector = new OSMemInfoCollector();
    }

    /**
     * Cached process id: -1 means not yet computed and 0 means the lookup failed. getPid never
     * retries once the value is 0 or more.
     */
    private static int PID = -1;

    private static final String CLS_NAME = "clsName";

    /**
     * Parses the digits before '@' in the runtime MXBean name, such as 12345 from "12345@host".
     * With no '@', indexOf returns -1, substring throws, and the catch stores 0.
     */
    public static int getPid() {
        if (PID < 0) {
            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                String name = runtime.getName();
                PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
            } catch (Exception e) {
                PID = 0;
            }
        }
        return PID;
    }

    /**
     * Builds the task from the query string. live is set only when live=1; the row cap comes from
     * monitor.collectmem.number, default 1000; an empty or absent clsName becomes "".
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        OutputStream os = null;
        InputStream in = null;
        try {

            Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
            CollectTask task = new CollectTask();
            if ("1".equals(params.get("live"))) {
                task.setLive(true);
            }
            task.setNumber(ConfigurationUtil.getInteger("monitor.collectmem.number", 1000));
            if (!StringUtils.isEmpty(params.get(CLS_NAME))) {
                task.setClsName(params.get(CLS_NAME));
            }else{
                task.setClsName("");
            }
            task.setPid(getPid());

            String reqPath = uri.getPath();

            // Drops everything up to and including the context, then forces a leading slash. With
            // context "/objmem", both "/objmem" and "/objmem/" become "/", which is then served as
            // /index.html.
            int pos = reqPath.indexOf(context);
            reqPath = reqPath.substring(pos + context.length());
            if (!reqPath.startsWith("/")) {
                reqPath = "/" + reqPath;
            }

            if ("/".equals(reqPath)) {
                reqPath = "/index.html";
            }

            in = MetricHandler.class.getResourceAsStream(resourcePath + reqPath);
            // A missing resource ends with 404 before the collector runs, so no jmap call is made
            // for unknown paths.
            if (in == null) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0L);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    "text/html; charset=UTF-8");

            byte[] response = readBytes(in);
            // Collection happens after the template is read and before substitution. A collector
            // failure comes back as a result that carries only an error.
            CollectResult result = collector.getMemInfo(task);

            response = replaceContent(response, params, task, result);
            // The length is the byte count after substitution, because the replaced values change
            // the size of the page.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
            os = exchange.getResponseBody();
            os.write(response);

            exchange.close();

        } finally {
            // Runs on every exit path, including the 404 return, so the resource stream is closed.
            if (in != null) {
                in.close();
            }
            if (os != null) {
                os.close();
            }
        }

    }

    private String encodeProxy(String uri, String proxyurl) {
        return "" + UrlUtils.encodeProxy(uri, proxyurl) + "";
    }

    /**
     * Decodes the template as UTF-8, replaces each placeholder in turn, and encodes the result
     * again. The query values title, baseurl, proxyurl and clsName are HTML-escaped; the cluster
     * name and the collector error go in unchanged. Any exception is logged, and the text with the
     * replacements made so far is returned.
     */
    private byte[] replaceContent(byte[] response, Map<String, String> params, CollectTask task,
            CollectResult result)
            throws UnsupportedEncodingException {
        String proxyurl = params.get("proxyurl");
        String title = params.get("title");
        String baseurl = params.get("baseurl");
        String text = new String(response, "UTF-8");
        try {
            // title and baseurl are joined raw and escaped only as a whole. An absent value
            // appears as "null": with baseurl absent, context /objmem and title T, the result is
            // "null/objmem?title=T&baseurl=null".
            String url = baseurl + context + "?title=" + title + "&baseurl=" + baseurl;
            text = text.replace("${action}", escapeHtml(proxyurl));
            text = text.replace("${url}", escapeHtml(url));
            text = text.replace("{title}", escapeHtml(title));
            // 代理路径
            text = text.replace("{baseurl}", escapeHtml(baseurl));
            text = text.replace("{clsName}", task.getClsName() != null ? escapeHtml(task.getClsName()) :"");

            text = text.replace("{cluster}", Instance.getClusterName());
            text = text.replace("{notice}", result.getError() != null ? result.getError() : "");

            // Keeps the live checkbox ticked when live=1 was sent.
            text = text.replace("{checked}", "1".equals(params.get("live")) ? "checked" : "");
            // A null list means collection failed, so {result} is blanked and {DATA} becomes an
            // empty array.
            if (result.getList() != null) {

                StringBuilder builder = new StringBuilder();
                // 内存表数据
                StringBuilder databuilder = new StringBuilder();
                databuilder.append("[");
                // The filter is applied before the cap, so number limits the matching rows. With a
                // cap of 2 and the filter "String", the first two names in jmap order that contain
                // "String" are kept, compared case-sensitively.
                int number = task.getNumber();
                int index = 0;
                for (Meminfo info : result.getList()) {
                    // 匹配？模糊搜索
                    if (!StringUtils.isEmpty(params.get(CLS_NAME)) &&
                            !info.getClsName().contains(params.get(CLS_NAME))) {
                        continue;
                    }
                    if (index >= number) {
                        break;
                    }
                    // A length above 1 means at least one object already follows the opening
                    // bracket, so a separating comma is needed.
                    if (databuilder.length() > 1) {
                        databuilder.append(",");
                    }
                    // Emits a single-quoted object such as
                    // {'clsName':'java.lang.String','instances':'10','bytes':'240'}; all three
                    // values are quoted as strings.
                    databuilder.append("{");
                    databuilder.append("'").append(CLS_NAME).append("'").append(":")
                            .append("'")
                            .append(info.getClsName()).append("'");
                    databuilder.append(",");
                    databuilder.append("'").append("instances").append("'").append(":")
                            .append("'")
                            .append(info.getInstances()).append("'");
                    databuilder.append(",");
                    databuilder.append("'").append("bytes").append("'").append(":")
                            .append("'").append(info.getBytes()).append("'");
                    databuilder.append("}");
                    index++;
                }
                databuilder.append("]");
                text = text.replace("{DATA}", databuilder.toString());
                // 呈现内存表格
                builder.append("<table id=\"memtable\">");
                builder.append("<tr>");
                builder.append(
                        "<th class='ascorder' style='width:50%' onclick=\"showorder('clsName')\">"
                                + "类名"
                                + "<span id='clsName_arrow'></span>"
                                + "</th>"
                                + "<th style='width:20%' class='ascorder' onclick=\"showorder('instances')\">"
                                + "实例数量"
                                + "<span id='instances_arrow'></span>"
                                + "</th>"
                                + "<th style='width:30%' class='ascorder' onclick=\"showorder('bytes')\">"
                                + "字节数"
                                + "<span id='bytes_arrow' class='arrow dsc'></span>"
                                + "</th>"
                );
                builder.append("</table>");
                text = text.replace("{result}", builder.toString());
            } else {
                text = text.replace("{result}", "");
                text = text.replace("{DATA}", "[]");
            }
        } catch (Exception e) {
            logger.error("replace Content exception", e);
        }

        return text.getBytes("UTF-8");
    }

    /**
     * Builds the same {DATA} array and header table as the non-null branch of replaceContent and
     * returns the text with both substituted. databuilder must be empty on entry, because "[" is
     * appended first and the comma check reads its length.
     */
    private String formatHtml(String text, StringBuilder builder, StringBuilder databuilder,
            Map<String, String> params,
            CollectTask task, CollectResult result) {
        databuilder.append("[");
        int number = task.getNumber();
        int index = 0;
        for (Meminfo info : result.getList()) {
            // 匹配？模糊搜索
            if (!StringUtils.isEmpty(params.get(CLS_NAME)) &&
                    !info.getClsName().contains(params.get(CLS_NAME))) {
                continue;
            }
            if (index >= number) {
                break;
            }
            if (databuilder.length() > 1) {
                databuilder.append(",");
            }
            databuilder.append("{");
            databuilder.append("'").append(CLS_NAME).append("'").append(":")
                    .append("'")
                    .append(info.getClsName()).append("'");
            databuilder.append(",");
            databuilder.append("'").append("instances").append("'").append(":")
                    .append("'")
                    .append(info.getInstances()).append("'");
            databuilder.append(",");
            databuilder.append("'").append("bytes").append("'").append(":")
                    .append("'").append(info.getBytes()).append("'");
            databuilder.append("}");
            index++;
        }
        databuilder.append("]");
        text = text.replace("{DATA}", databuilder.toString());
        // 呈现内存表格
        builder.append("<table id=\"memtable\">");
        builder.append("<tr>");
        builder.append(
                "<th class='ascorder' style='width:50%' onclick=\"showorder('clsName')\">"
                        + "类名"
                        + "<span id='clsName_arrow'></span>"
                        + "</th>"
                        + "<th style='width:20%' class='ascorder' onclick=\"showorder('instances')\">"
                        + "实例数量"
                        + "<span id='instances_arrow'></span>"
                        + "</th>"
                        + "<th style='width:30%' class='ascorder' onclick=\"showorder('bytes')\">"
                        + "字节数"
                        + "<span id='bytes_arrow' class='arrow dsc'></span>"
                        + "</th>"
        );
        builder.append("</table>");
        return text.replace("{result}", builder.toString());
    }

    /**
     * Replaces the five HTML-special characters with entities and maps null to ""; for example,
     * a<b becomes a&lt;b.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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
     * Copies the stream one byte at a time until read returns -1. It does not close in; handle0
     * does that.
     */
    private byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int value;
            while ((value = in.read()) != -1) {
                bos.write(value);
            }
            bos.flush();
            return bos.toByteArray();
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

}
