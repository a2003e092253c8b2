// Stand-in for the BOS platform's kd.bos.util.JSONUtils, handing on to fastjson 1.x.
// Writing: getters, repeated objects written out in full (no "$ref"). Reading: unknown properties are ignored
// and private fields without setters are filled too (Feature.SupportNonPublicField), so read-only bean
// properties such as NodeInfo.startTimestamp survive a round trip.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            throw new IOException("cannot write " + (value == null ? null : value.getClass().getName()) + " as JSON", e);
        }
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return cast(json, type, true);
    }

    /** ignoreUnknownProperties: when false, a property the type has no setter or field for is an error. */
    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknownProperties) throws IOException {
        int features = JSON.DEFAULT_PARSER_FEATURE | Feature.SupportNonPublicField.mask;
        if (!ignoreUnknownProperties) {
            features &= ~Feature.IgnoreNotMatch.mask;
        }
        try {
            return JSON.parseObject(json, type, ParserConfig.getGlobalInstance(), features);
        } catch (RuntimeException e) {
            throw new IOException("cannot read JSON as " + type.getName() + ": " + e.getMessage(), e);
        }
    }
}
