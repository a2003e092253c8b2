// Stand-in for the BOS platform's kd.bos.util.WebPortUtil, answering from system properties:
//   -DJETTY_WEB_PORT=<port>  the port the node's own web server listens on (getServerPort(); unset: no web server)
//   -DWEB_PORT=<port>        the port the web application is published on, when it differs (getWebPort)
//   -DisWebNode=true|false   whether this node is a web node; default: true when JETTY_WEB_PORT is set
package kd.bos.util;

public class WebPortUtil {

    public static String getServerPort() {
        return System.getProperty("JETTY_WEB_PORT");
    }

    /** The published web port: WEB_PORT, else the given server port, else this node's server port (may be null). */
    public static String getWebPort(String serverPort) {
        String webPort = System.getProperty("WEB_PORT");
        if (webPort != null) {
            return webPort;
        }
        return serverPort != null ? serverPort : getServerPort();
    }

    public static boolean isWebNode() {
        String value = System.getProperty("isWebNode");
        if (value != null) {
            return Boolean.parseBoolean(value.trim());
        }
        return getServerPort() != null;
    }
}
