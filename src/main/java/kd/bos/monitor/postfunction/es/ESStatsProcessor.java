/*
 * Receives the whole parsed _nodes/stats response once per collection tick.
 */
package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

@FunctionalInterface
public interface ESStatsProcessor {

	void parse(JSONObject json);
}
