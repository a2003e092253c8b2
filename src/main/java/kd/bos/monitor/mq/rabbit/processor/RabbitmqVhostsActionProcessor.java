/*
 * Fetches GET /api/vhosts and returns each virtual host's name with its total, ready and
 * unacknowledged message counts as strings, in the order of the reply.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqVhostsAction;

@Action(value = RabbitmqVhostsAction.class)
public class RabbitmqVhostsActionProcessor extends AbstractRabbitmqActionProcessor {

	@Override
	String getApi(RabbitmqAction mqAction) {
		return "/api/vhosts";
	}

	@Override
	String buildJson(String result) {
		// The reply must be a JSON array of objects, with no fallback for other shapes. A parse
		// error or cast failure propagates, and process wraps it in a RuntimeException.
		JSONArray sourceArray=JSONArray.parseArray(result);
		JSONArray nArray=new JSONArray();
		for(int i=0;i<sourceArray.size();i++) {
			JSONObject sobject=(JSONObject) sourceArray.get(i);
			String vhostName=sobject.getString("name");
			String total=sobject.getString("messages");
			String messages_ready=sobject.getString("messages_ready");
			String messages_unacknowledged=sobject.getString("messages_unacknowledged");
			JSONObject nobject=new JSONObject();
			nobject.put("name", vhostName);
			nobject.put("total", total);
			nobject.put("ready", messages_ready);
			nobject.put("unacknowledged", messages_unacknowledged);
			nArray.add(nobject);
		}
		return nArray.toJSONString();
	}

}
