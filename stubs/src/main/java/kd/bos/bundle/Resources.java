// Stand-in for the BOS platform's resource bundle kd.bos.bundle.Resources: no translations, the default text.
package kd.bos.bundle;

public class Resources {

    public static String get(String project, String key, String text) {
        return kd.bos.util.resource.Resources.getString(text, key, project);
    }
}
