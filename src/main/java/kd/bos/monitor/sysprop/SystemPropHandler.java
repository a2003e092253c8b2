/*
 * Renders the JVM system properties as an HTML table titled with this instance's id, and sends it
 * as UTF-8. Keys listed in the comma-separated system property SystemPropertiesNotShow are left
 * out, and so are entries with a null value.
 */
package kd.bos.monitor.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class SystemPropHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Properties ps = System.getProperties();
        String notShow = ps.getProperty("SystemPropertiesNotShow");

        Map<String, String> notShowKeys = new HashMap<>();
        // The list is split on commas without trimming, so "a, b" hides "a" and " b" but not "b";
        // the map is used only as a key set.
        if (StringUtils.isNotEmpty(notShow)) {
            String[] ss = notShow.split(",");
            for (String s : ss) {
                notShowKeys.put(s, null);
            }
        }
        String instanceId = Instance.getInstanceId();
        String title = Resources.getString("服务器系统属性", "SystemPropHandler_0", "bos-monitor") + instanceId;

        pw.println("<title>" + title + "</title>");
        pw.println("<center><h1>" + title + "</h1></center>");
        pw.println("<div width='100%'>");
        pw.println("<table border=1 width='100%'>");
        pw.println("<tr><th width='30%'>key</th><th width='70%'>value</th></tr>");

        // Each key is cast to String, which assumes every property key is a String.
        for (Map.Entry entry : ps.entrySet()) {
            String key = (String) entry.getKey();
            if (!notShowKeys.containsKey(key)) {
                if (entry.getValue() != null) {
                    this.renderRow(pw, key, entry.getValue().toString());
                }
            }
        }
        pw.println("</table>");
        pw.println("</div>");
        pw.flush();
        String str = sw.toString();

        // The length sent below is the byte count of the UTF-8 encoding, not the character count,
        // so non-ASCII text such as the localized title is measured correctly.
        byte[] bytes = str.getBytes("UTF-8");

        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // The status sent is 202, not 200, together with the exact byte length of the page.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void renderRow(PrintWriter pw, String key, String value) {

        // The xmp elements make the browser show key and value as literal text rather than parsing
        // them as markup.
        pw.println("<tr><td><xmp>" + key + "</xmp></td><td><xmp>" + value + "</xmp></td></tr>");
    }
}
