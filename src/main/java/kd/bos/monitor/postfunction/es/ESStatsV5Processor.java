/*
 * Walks each node in a node-stats response and passes its ip and thread_pool object to the ESStats
 * handler registered under thread_pool, ThreadPoolBulkStats.
 */
package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ESStatsV5Processor implements ESStatsProcessor {

	private static final String THREAD_POOL = "thread_pool";
	private static Map<String, ESStats> map = new HashMap<>();
	static {
		map.put(THREAD_POOL, new ThreadPoolBulkStats());
	}

	@Override
	public void parse(JSONObject json) {
		JSONObject _nodes = json.getJSONObject("_nodes");
		// Nodes are walked only when at least one node answered; successful 0 skips the whole
		// response.
		int successful = _nodes.getInteger("successful");
		if (successful > 0) {
			JSONObject nodes = json.getJSONObject("nodes");
			nodes.keySet().forEach(x -> {
				JSONObject node = nodes.getJSONObject(x);
				String ip = node.getString("ip");
				JSONObject threadpool = node.getJSONObject(THREAD_POOL);
				map.get(THREAD_POOL).parse(ip, threadpool);
			});
		}
	}
}
