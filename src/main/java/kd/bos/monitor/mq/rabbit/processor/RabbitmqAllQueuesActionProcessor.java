/*
 * Lists the queues of one vhost by calling GET /api/queues/{vhost} and reduces each queue to its
 * name and message counts. A reply that is not a JSON array, such as an error object, yields an
 * empty array.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqAllQueuesAction;

@Action(value = RabbitmqAllQueuesAction.class)
public class RabbitmqAllQueuesActionProcessor extends AbstractRabbitmqActionProcessor {


	@Override
	String getApi(RabbitmqAction mqAction) {
		RabbitmqAllQueuesAction action=(RabbitmqAllQueuesAction) mqAction;
		return "/api/queues/"+encodeComponent(action.getVhost());
	}

	/**
	 * Encodes a value as a single path segment and accepts input that is already percent-encoded.
	 * A literal plus is first protected as %2B so decoding does not turn it into a space. A
	 * malformed escape makes decoding fail, and the raw text is used instead. After form encoding,
	 * each plus, which stands for a space, becomes %20. For example, "my queue+1" becomes
	 * "my%20queue%2B1" and "/" becomes "%2F". A null value is encoded as the text "null".
	 */
	private static String encodeComponent(String value) {
		String text = String.valueOf(value);
		try {
			String decoded;
			try {
				decoded = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
			} catch (IllegalArgumentException e) {
				decoded = text;
			}
			String encoded = URLEncoder.encode(decoded, "UTF-8").replace("+", "%20");
			// A bare "." or ".." is escaped to "%2E" or "%2E%2E" so it is not read as a relative
			// path step.
			return (".".equals(encoded) || "..".equals(encoded)) ? encoded.replace(".", "%2E") : encoded;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	String buildJson(String result) {
		if(result.trim().startsWith("[")) {
			JSONArray itemsArray=JSONArray.parseArray(result);
			JSONArray nArray=new JSONArray();
			for(int i=0;i<itemsArray.size();i++) {
				JSONObject queueitem = (JSONObject) itemsArray.get(i);
				String total=queueitem.getString("messages");
				String messages_ready=queueitem.getString("messages_ready");
				String messages_unacknowledged=queueitem.getString("messages_unacknowledged");
				String name=queueitem.getString("name");
				JSONObject nitem=new JSONObject();
				nitem.put("name", name);
				nitem.put("total", total);
				nitem.put("ready", messages_ready);
				nitem.put("unacknowledged", messages_unacknowledged);
				nArray.add(nitem);
				
			}
			return nArray.toJSONString();
		}else {
			JSONArray nArray=new JSONArray();
			return nArray.toJSONString();
		}
	}

}
