// Stand-in for the BOS platform's kd.bos.instance.Instance, answering from system properties:
//   -DclusterName, -DappName, -DinstanceId        (each null when unset)
//   -DconfigAppName=a,b                           (comma-separated; default: appName; never null)
//   -DappIds=x,y                                  (comma-separated; null when unset)
//   -Dwebmserviceinone=true|false                 (web and microservice in one node; default false)
package kd.bos.instance;

import java.util.ArrayList;
import java.util.List;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getAppName() {
        return System.getProperty("appName");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId");
    }

    public static String[] getConfigAppName() {
        String[] names = split(System.getProperty("configAppName"));
        if (names != null) {
            return names;
        }
        String appName = getAppName();
        return appName == null ? new String[0] : new String[] {appName};
    }

    public static String[] getAppIds() {
        return split(System.getProperty("appIds"));
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("webmserviceinone");
    }

    private static String[] split(String value) {
        if (value == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts.toArray(new String[0]);
    }
}
