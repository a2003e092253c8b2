/*
 * Serves the ELK chart configuration as JSON. The {es} placeholder in elkchartconfig.json is
 * replaced by one eschart.json copy per pool key from ThreadPoolBulkStats. The result is parsed
 * once to check validity, then sent as UTF-8 with status 202.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.postfunction.es.ThreadPoolBulkStats;
import kd.bos.monitor.util.TemplateUtil;

import org.json.simple.parser.JSONParser;

public class ElkChartJsonHandler extends AbstractHttpHandler {
	
	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		byte[] response = getJson();
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);        
		exchange.getResponseBody().write(response);
		exchange.close();
	}

	private byte[] getJson() throws IOException {
		String json=TemplateUtil.loadTemplate("/bos-monitor/jmx/elkchartconfig.json");
		try{
			String esjson = appendESJson();
			if(esjson.length() > 0) {
				// The comma is prefixed only when at least one pool exists. With no pools the
				// placeholder is removed.
				json=json.replaceAll("\\{es\\}", ","+esjson);
			}else {
				json=json.replaceAll("\\{es\\}", "");
			}
			
			new JSONParser().parse(json);
			return json.getBytes("UTF-8");
		} catch (IOException ex) {
            throw ex;
        }catch(Exception ex){
			throw new IOException("Parse json error.", ex);
		}
	}
	
	private String appendESJson() {
		String esjson=TemplateUtil.loadTemplate("/bos-monitor/jmx/eschart.json");
		StringBuilder builder=new StringBuilder();
		ThreadPoolBulkStats.getPools().keySet().forEach(x->{
			if(builder.length() > 0) {
				builder.append(",");
			}
			// Each pool key fills {url} in its own copy. The copies are joined with commas in the
			// map's key iteration order.
			builder.append(esjson.replaceAll("\\{url\\}", x));
		});
		return builder.toString();
	}
}
