// Stand-in for the BOS platform's kd.bos.util.StringUtils: the two emptiness checks the monitor uses.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
