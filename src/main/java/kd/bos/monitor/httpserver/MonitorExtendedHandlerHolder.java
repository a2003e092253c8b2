/*
 * Exposes one HttpHandler together with the paths it is bound to.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

public interface MonitorExtendedHandlerHolder {

    String[] getPaths();

    HttpHandler getHandler();
}
