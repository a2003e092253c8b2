/*
 * Serves the chart configuration as JSON. The text comes from the system property named by
 * MonitorConfigKeys.KEY_CHARTCONFIG if it is set, otherwise from the bundled chartconfig.json
 * template. In both cases replaceGCType swaps the PS Scavenge and PS MarkSweep collector names for
 * G1 names when a G1 collector is running. The text is then parsed only to check validity before
 * being sent as UTF-8.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.util.List;

import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChartJsonHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        byte[] response = getJson();
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The response is sent with status 202 and its exact byte length, and the exchange is
        // closed after writing.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);        
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private byte[] getJson() throws IOException {
        String json = System.getProperty(MonitorConfigKeys.KEY_CHARTCONFIG);
        if (json != null) {
            json = replaceGCType(json);
            try {
                // The parse result is discarded. Parsing only rejects malformed JSON, which
                // surfaces as an IOException carrying the parser message.
                new JSONParser().parse(json);
                return json.getBytes("UTF-8");
            } catch (ParseException e) {
                throw new IOException(e.getMessage(), e);
            }

        }
        json = TemplateUtil.loadTemplate("/bos-monitor/jmx/chartconfig.json");
        json = replaceGCType(json);
        try {
            new JSONParser().parse(json);
            return json.getBytes("UTF-8");
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
    
    private String replaceGCType(String json) {
		String[] gcTypes = getGCTypes();
		// Replacement happens only when a G1 collector exists and the text mentions PS Scavenge.
		// In that case PS MarkSweep is replaced too, for example "PS MarkSweep" becomes "G1 Old
		// Generation".
		if (gcTypes != null && json.contains("PS Scavenge")) {
			json = json.replace("PS Scavenge", gcTypes[0]);
			json = json.replace("PS MarkSweep", gcTypes[1]);
		}
		return json;
	}
    
    /**
     * Returns the G1 young and old collector names if any registered collector's name contains G1.
     * Otherwise it returns null, which leaves the JSON unchanged.
     */
    private String[] getGCTypes() {
		List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
			if (gcMxBean.getName().contains("G1"))
				return new String[] { "G1 Young Generation", "G1 Old Generation" };
		}
		return null;
	}

}
