/*
 * Mounts a com.sun HttpHandler on a Tomcat context by wrapping it in an AdapterServlet held by a
 * new Wrapper. Servers of any other type are ignored without error.
 */
package kd.bos.monitor.httpserver.tomcat;

import com.sun.net.httpserver.HttpHandler;

import javax.servlet.http.HttpServlet;

import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.servletadapter.AdapterServlet;

import org.apache.catalina.Wrapper;

/**
 * 将HttpHandler以servlet方式添加给Server对象
 */
public class TomcatHttpServer implements HttpServerHandler {

	@Override
	public void addHandler(Object server, String context, HttpHandler handler) {

		if (server instanceof org.apache.catalina.Context) {
			HttpServlet servlet = new AdapterServlet(handler);
			Wrapper sw = ((org.apache.catalina.Context) server).createWrapper();
			sw.setServlet(servlet);
			// addServletMappingDecoded takes the URL pattern and then the servlet name, so passing
			// the context string twice maps that path to the wrapper named here.
			sw.setName(context);
			((org.apache.catalina.Context) server).addChild(sw);
			((org.apache.catalina.Context) server).addServletMappingDecoded(context, context);
		}
	}

}
