/*
 * Supplies an HttpHandler, which MonitorHttpServer registers under a context.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

public interface HandlerProvider {
    HttpHandler get();
}
