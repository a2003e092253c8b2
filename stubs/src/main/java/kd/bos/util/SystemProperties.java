// Stand-in for the BOS platform's kd.bos.util.SystemProperties: system properties, optionally backed by the environment.
package kd.bos.util;

public class SystemProperties {

    public static String getProperty(String key, String def) {
        return System.getProperty(key, def);
    }

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
