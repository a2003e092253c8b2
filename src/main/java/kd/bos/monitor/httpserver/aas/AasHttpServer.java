/*
 * Mounts a com.sun HttpHandler on an Apusic container context by wrapping it in an AdapterServlet
 * held by a new Wrapper. Servers of any other type are ignored without error.
 */
package kd.bos.monitor.httpserver.aas;

import com.apusic.ams.Wrapper;
import com.sun.net.httpserver.HttpHandler;

import javax.servlet.http.HttpServlet;

import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.servletadapter.AdapterServlet;

public class AasHttpServer implements HttpServerHandler{

    @Override
    public void addHandler(Object server, String context, HttpHandler handler) {

        if(server instanceof com.apusic.ams.Context){
            HttpServlet servlet = new AdapterServlet(handler);
            Wrapper sw = ((com.apusic.ams.Context)server).createWrapper();
            sw.setServlet(servlet);
            // The context string is used as the wrapper name and as both arguments of the mapping
            // call, so those values always match.
            sw.setName(context);
            ((com.apusic.ams.Context)server).addChild(sw);
            ((com.apusic.ams.Context)server).addServletMappingDecoded(context, context);
        }
    }
  
}
