// Stand-in for the BOS platform's AlgoX cluster client: the URL of the Flink monitor (REST API / web UI) comes
// from -Dalgox.monitor.url, per region from -Dalgox.monitor.url.<region>, which falls back to the former.
// A trailing "/" is dropped; with no URL configured an IllegalStateException is thrown.
package kd.bos.algox.cluster;

public class ClusterClient {
    public static final String MONITOR_URL_PROPERTY = "algox.monitor.url";

    public String getMonitorUrl() {
        return trim(System.getProperty(MONITOR_URL_PROPERTY), MONITOR_URL_PROPERTY);
    }

    public String getMonitorUrl(String region) {
        String key = MONITOR_URL_PROPERTY + "." + region;
        String url = region == null || region.isEmpty() ? null : System.getProperty(key);
        return url != null && !url.trim().isEmpty() ? trim(url, key) : getMonitorUrl();
    }

    private static String trim(String url, String key) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("AlgoX monitor url not configured: -D" + key);
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
