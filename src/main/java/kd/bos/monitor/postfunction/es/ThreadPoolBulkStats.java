/*
 * Turns each node's bulk thread-pool counters into metric gauges. parse extracts threads, queue,
 * active, rejected and completed from the bulk entry and calls setMetric, which keeps the latest
 * values per node in the static pools map; gauges registered on a node's first sighting read from
 * that map whenever sampled.
 */
package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metric.MetricSystem;

public class ThreadPoolBulkStats implements ESStats {

	private static final String THREADS = "threads";
	private static final String QUEUE = "queue";
	private static final String ACTIVE = "active";
	private static final String REJECTED = "rejected";
	private static final String COMPLETED = "completed";
	/**
	 * Keyed by node ip with colons replaced by dashes; each inner map holds the five latest
	 * counters under the constant names.
	 */
	private static Map<String, Map<String, Object>> pools = new HashMap<>();

	public static Map<String, Map<String, Object>> getPools() {
		return pools;
	}

	@Override
	public void parse(String ip, JSONObject threadpool) {
		JSONObject bulk = threadpool.getJSONObject("bulk");
		int threads = bulk.getInteger(THREADS);
		int queue = bulk.getInteger(QUEUE);
		int active = bulk.getInteger(ACTIVE);
		long rejected = bulk.getLong(REJECTED);
		long completed = bulk.getLong(COMPLETED);
		setMetric(ip, threads, queue, active, rejected, completed);
	}

	public static synchronized void setMetric(final String url, final int threads, final int queue, final int active,
			final long rejected, final long completed) {
		// Gauge names are built from this key, so colons become dashes, e.g. fe80::1 becomes
		// fe80--1; plain IPv4 text is unchanged.
		String metricUrl = url.indexOf(":") >= 0 ? url.replaceAll(":", "-") : url;
		// Gauges are registered only on the first sighting of a key; each supplier returns 0 until
		// a value is stored.
		if (!pools.containsKey(metricUrl)) {
			pools.put(metricUrl, new HashMap<>());
			try {
				MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.threads." + metricUrl,
						() -> pools.get(metricUrl).containsKey(THREADS) ? pools.get(metricUrl).get(THREADS) : 0);
				MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.active." + metricUrl,
						() -> pools.get(metricUrl).containsKey(ACTIVE) ? pools.get(metricUrl).get(ACTIVE) : 0);
				MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.queue." + metricUrl,
						() -> pools.get(metricUrl).containsKey(QUEUE) ? pools.get(metricUrl).get(QUEUE) : 0);
				MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.rejected." + metricUrl,
						() -> pools.get(metricUrl).containsKey(REJECTED) ? pools.get(metricUrl).get(REJECTED) : 0);
				MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.completed." + metricUrl,
						() -> pools.get(metricUrl).containsKey(COMPLETED) ? pools.get(metricUrl).get(COMPLETED) : 0);
			} catch (Exception e) {//NOSONAR
				// If a registration throws, this call stores nothing, but the key is already
				// present, so later calls skip registration and only update values.
				return;
			}
		}
		pools.get(metricUrl).put(THREADS, threads);
		pools.get(metricUrl).put(ACTIVE, active);
		pools.get(metricUrl).put(QUEUE, queue);
		pools.get(metricUrl).put(REJECTED, rejected);
		pools.get(metricUrl).put(COMPLETED, completed);
	}
}
