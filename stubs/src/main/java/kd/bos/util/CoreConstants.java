// Stand-in for the BOS platform's kd.bos.util.CoreConstants: the ZooKeeper folder (under the cluster's root
// path) where every node's monitor registers itself.
package kd.bos.util;

public class CoreConstants {

    public static final String MONITORROOTPATH = "/monitor";
}
