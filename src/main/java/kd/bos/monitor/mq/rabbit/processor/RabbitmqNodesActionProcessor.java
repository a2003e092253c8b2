/*
 * Fetches GET /api/nodes and keeps only each cluster node's name, memory used, running flag,
 * sockets used and uptime, all copied as strings.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqNodesAction;

@Action(value = RabbitmqNodesAction.class)
public class RabbitmqNodesActionProcessor extends AbstractRabbitmqActionProcessor {

	@Override
	String getApi(RabbitmqAction mqAction) {
		return "/api/nodes";
	}

	@Override
	String buildJson(String result) {
		// Expects a JSON array and has no fallback for other reply shapes. A parse or cast failure
		// reaches process, which wraps it in a RuntimeException.
		JSONArray sourceArray=JSONArray.parseArray(result);
		JSONArray nArray=new JSONArray();
		for(int i=0;i<sourceArray.size();i++) {
			JSONObject sobject=(JSONObject) sourceArray.get(i);
			String nodeName=sobject.getString("name");
			String mem=sobject.getString("mem_used");
			String running=sobject.getString("running");
			String sockets_used=sobject.getString("sockets_used");
			String uptime=sobject.getString("uptime");
			JSONObject nobject=new JSONObject();
			nobject.put("name", nodeName);
			nobject.put("mem_used", mem);
			nobject.put("running", running);
			nobject.put("sockets_used", sockets_used);
			nobject.put("uptime", uptime);
			nArray.add(nobject);
		}
		return nArray.toJSONString();
	}

}
