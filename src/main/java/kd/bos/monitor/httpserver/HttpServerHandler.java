/*
 * Registers a handler at a context on a server of a non-built-in web server type.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

public interface HttpServerHandler {
    void addHandler(Object server, String context, HttpHandler handler);
}
