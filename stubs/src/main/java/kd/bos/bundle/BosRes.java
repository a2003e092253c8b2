// Stand-in for the BOS platform's resource bundle kd.bos.bundle.BosRes: the default text, {0}, {1}, ... filled in.
package kd.bos.bundle;

public class BosRes {

    public static String get(String project, String key, String text, Object... args) {
        return kd.bos.util.resource.Resources.getString(text, key, project, args);
    }
}
