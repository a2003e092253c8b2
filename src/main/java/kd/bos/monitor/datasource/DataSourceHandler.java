/*
 * Serves an HTML page with a request counter, the current time, the data source status dump and
 * the text of the data source MXBean.
 */
package kd.bos.monitor.datasource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceMXBeanImpl;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

public class DataSourceHandler extends AbstractHttpHandler {
	/**
	 * The counter is shared by every request to this handler, so pages are numbered 1, 2, 3 and so
	 * on.
	 */
	private AtomicInteger seq = new AtomicInteger();
	
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// A new formatter is made per request, since SimpleDateFormat must not be shared across
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
    	 StringBuilder html = new StringBuilder(2048);
    	 html.append("<head><meta charset='utf-8'/><title>DataSource</title></hread>");
    	 html.append("<h1>DataSource</h1>");
    	 html.append("No.").append(seq.incrementAndGet());
    	 html.append("&nbsp;&nbsp;").append(sdf.format(new Date()));
    	 html.append("<pre>");
    	 
    	 html.append(DataSourceFactory.dumpStatus(true));
    	 html.append("<br/>");

    	 html.append("<h3>DataSourceMXBean</h3>");
    	 html.append("<hr>");
    	 html.append(DataSourceMXBeanImpl.get().toString());
    	 html.append("</pre>");
    	 writeHtml(html.toString(), exchange);
	}
}
