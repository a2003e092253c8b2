/*
 * Mounts a com.sun HttpHandler on a Jetty ServletContextHandler by wrapping it in an
 * AdapterServlet held by a ServletHolder. Other server types are ignored.
 */
package kd.bos.monitor.httpserver.jetty;

import com.sun.net.httpserver.HttpHandler;

import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.servletadapter.AdapterServlet;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 将HttpHandler以servlet方式添加给Server对象
 */
public class JettyHttpServer implements HttpServerHandler {

	@Override
	public void addHandler(Object server, String context, HttpHandler handler) {
		// The context string is used directly as the servlet path spec.
		if (server instanceof ServletContextHandler) {
			((ServletContextHandler) server).addServlet(new ServletHolder(new AdapterServlet(handler)), context);
		}
	}
}
