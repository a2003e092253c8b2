/*
 * Empties one queue by sending DELETE /api/queues/{vhost}/{queue}/contents through the delete base
 * processor. The vhost and the queue name are each encoded as a single path segment.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueuePurgeAction;

@Action(value = RabbitmqQueuePurgeAction.class)
public class RabbitmqQueuePurgeActionProcessor extends AbstractRabbitmqDeleteActionProcessor {

	@Override
	String getApi(RabbitmqAction mqAction) {
		RabbitmqQueuePurgeAction action=(RabbitmqQueuePurgeAction) mqAction;
		return "/api/queues/"+encodeComponent(action.getVhost())+"/"+encodeComponent(action.getQueueName())+"/contents";
	}

	/**
	 * Decodes once while keeping a literal plus, then re-encodes with %20 for spaces. So
	 * "orders.v1" stays "orders.v1", while "a b" becomes "a%20b".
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
		// The reply body is parsed as a JSON object and serialized again, so the caller receives
		// the server's reply in fastjson's output form.
		JSONObject sobject=JSONObject.parseObject(result);
		return sobject.toJSONString();
	}
	
	
}
