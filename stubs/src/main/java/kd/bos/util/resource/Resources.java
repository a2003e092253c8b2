// Stand-in for the BOS platform's multi-language resources (kd.bos.util.resource.Resources): no translations
// here, so the answer is the default text with {0}, {1}, ... replaced by the arguments.
package kd.bos.util.resource;

public class Resources {

    public static String getString(String text, String key, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
