/*
 * Fetches one queue with GET /api/queues/{vhost}/{queue}, encoding each segment separately. It
 * returns the queue's consumer details together with its total, ready and unacknowledged message
 * counts.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueueDetailAction;

@Action(value = RabbitmqQueueDetailAction.class)
public class RabbitmqQueueDetailActionProcessor extends AbstractRabbitmqActionProcessor {

	@Override
	String getApi(RabbitmqAction mqAction) {
	    RabbitmqQueueDetailAction  action=(RabbitmqQueueDetailAction) mqAction;
		return "/api/queues/"+encodeComponent(action.getVhost())+"/"+encodeComponent(action.getQueueName());
	}

	/**
	 * Decodes once while protecting a literal plus, then re-encodes, writing %20 for spaces and
	 * %2E for a bare "." or "..". As a result, "a/b" and "a%2Fb" both become "a%2Fb".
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
			return (".".equals(encoded) || "..".equals(encoded)) ? encoded.replace(".", "%2E") : encoded;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	String buildJson(String result) {
		JSONObject sobject=JSONObject.parseObject(result);
		// The consumer_details array is passed through unchanged under "consumers". The counts are
		// copied as strings from messages, messages_ready and messages_unacknowledged.
		JSONArray consumer_details=sobject.getJSONArray("consumer_details");
		String total=sobject.getString("messages");
		String messages_ready=sobject.getString("messages_ready");
		String messages_unacknowledged=sobject.getString("messages_unacknowledged");
		JSONObject nobject=new JSONObject();
		nobject.put("consumers", consumer_details);
		nobject.put("total", total);
		nobject.put("ready", messages_ready);
		nobject.put("unacknowledged", messages_unacknowledged);
		return nobject.toJSONString();
	}

}
