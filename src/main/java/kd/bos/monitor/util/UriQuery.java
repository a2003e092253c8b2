/*
 * Splits on & and then on the first =. So a=b=c gives a -> b=c, a bare key maps to "", empty pairs
 * are skipped and a repeated key keeps its last value.
 */
package kd.bos.monitor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询串转Map(不做解码)
 */
public class UriQuery {

	public static Map<String, String> toMap(String query) {
		Map<String, String> map = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int pos = pair.indexOf('=');
			if (pos < 0) {
				map.put(pair, "");
			} else {
				map.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
		}
		return map;
	}
}
