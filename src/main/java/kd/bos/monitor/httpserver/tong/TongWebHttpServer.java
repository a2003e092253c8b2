/*
 * Mounts a com.sun HttpHandler on a TongWeb container context as an AdapterServlet. Servers of any
 * other type are ignored without error.
 */
package kd.bos.monitor.httpserver.tong;

import com.sun.net.httpserver.HttpHandler;
import com.tongweb.container.Context;
import com.tongweb.container.startup.ServletContainer;

import javax.servlet.http.HttpServlet;

import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.servletadapter.AdapterServlet;

public class TongWebHttpServer implements HttpServerHandler {

    @Override
    public void addHandler(Object server, String context, HttpHandler handler) {
        if (server instanceof Context) {
            Context servletContext = (Context) server;
            HttpServlet servlet = new AdapterServlet(handler);
            // The same context string goes to the container registration and is passed as both
            // arguments of the mapping call.
            ServletContainer.addServlet(servletContext, context, servlet);
            servletContext.addServletMappingDecoded(context, context);
        }

    }
}
