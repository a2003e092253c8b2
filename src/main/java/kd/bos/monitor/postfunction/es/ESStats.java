package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

/**
 * 格式 {
 *      "_nodes" : {
 *          "total" : 3,
 *          "successful" : 3,
 *          "failed" : 0
 *      },
 *      "cluster_name" : "es-cluster",
 *      "nodes" : {
 *          "E3GH3LGdTluErVzbi39uuw" : {
 *              "ip" : ...,
 *              "thread_pool" : {
 *                  ...具体的执行体
 *              }
 *          }
 *      }
 *
 */
public interface ESStats {

	/**
	 * Receives one node's ip and its thread_pool object, once per node per collection.
	 */
	void parse(String ip, JSONObject threadpool);
}
