/*
 * Processor whose parse ignores its input, so selecting it stops all stats handling.
 */
package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

@Deprecated
public class JvmStats implements ESStatsProcessor {

	@Override
	public void parse(JSONObject json) {
	}

}
