// Stand-in for the BOS platform's kd.bos.context.OperationContextCreator: each thread has one operation
// context (a map of attributes, "appId" set to "bos" when it is made for the platform itself).
package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

public class OperationContextCreator {

    private static final ThreadLocal<Map<String, String>> CURRENT = new ThreadLocal<>();

    public static Map<String, String> getOrCreateForBos() {
        Map<String, String> context = CURRENT.get();
        if (context == null) {
            context = new HashMap<>();
            context.put("appId", "bos");
            CURRENT.set(context);
        }
        return context;
    }
}
