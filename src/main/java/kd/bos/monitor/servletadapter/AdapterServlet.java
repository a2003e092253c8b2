/*
 * Lets an HttpHandler from the com.sun HttpServer API run in a servlet container. service receives
 * every HTTP method and wraps the request and response in a ServletExchangeImpl, through which the
 * handler reads and answers.
 */
package kd.bos.monitor.servletadapter;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 以servlet方式承载HttpHandler
 */
public class AdapterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient because HttpHandler is not Serializable while HttpServlet is.
	 */
	private final transient HttpHandler handler;

	public AdapterServlet(HttpHandler handler) {
		this.handler = handler;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handler.handle(new ServletExchangeImpl(req, resp));
	}
}
