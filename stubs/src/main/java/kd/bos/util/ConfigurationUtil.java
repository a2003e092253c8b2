// Stand-in for the BOS platform's configuration reader: answers from system properties (-D);
// getString(key) also falls back to the environment (the monitor asks it for JAVA_HOME).
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }

    public static String getString(String key, String def) {
        return System.getProperty(key, def);
    }

    public static int getInteger(String key, int def) {
        String value = System.getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }
}
