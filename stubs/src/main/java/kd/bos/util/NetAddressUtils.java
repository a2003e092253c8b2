// Stand-in for the BOS platform's kd.bos.util.NetAddressUtils: the node's address is the one the system
// property "localip" names, else this machine's loopback address; the monitor binds to that same address.
package kd.bos.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class NetAddressUtils {

    public static boolean isPreferIPv6() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }

    public static String getLocalIpAddress() {
        String ip = System.getProperty("localip");
        if (ip != null && !ip.trim().isEmpty()) {
            return ip.trim();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public static String getBindedHostIP() {
        return getLocalIpAddress();
    }

    public static String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /** The first port, from start on, that a server socket can be bound to. */
    public static int getAvailablePort(int start) throws IOException {
        for (int port = Math.max(start, 1); port <= 65535; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return socket.getLocalPort();
            } catch (IOException e) {
                // in use: try the next one
            }
        }
        throw new IOException("no free port from " + start);
    }
}
