/*
 * Mounts a com.sun HttpHandler on a BES web container context by wrapping it in an AdapterServlet
 * held by a new Wrapper. Servers of any other type are ignored without error.
 */
package kd.bos.monitor.httpserver.bes;

import com.bes.enterprise.webtier.Wrapper;
import com.sun.net.httpserver.HttpHandler;

import javax.servlet.http.HttpServlet;

import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.servletadapter.AdapterServlet;

public class BesHttpServer implements HttpServerHandler {

	@Override
	public void addHandler(Object server, String context, HttpHandler handler) {

		if (server instanceof com.bes.enterprise.webtier.Context) {
			HttpServlet servlet = new AdapterServlet(handler);
			Wrapper sw = ((com.bes.enterprise.webtier.Context) server).createWrapper();
			sw.setServlet(servlet);
			// The context string is used as the wrapper name and as both arguments of the mapping
			// call, so those values always match.
			sw.setName(context);
			((com.bes.enterprise.webtier.Context) server).addChild(sw);
			((com.bes.enterprise.webtier.Context) server).addServletMappingDecoded(context, context);
		}
	}

}
