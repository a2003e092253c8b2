/*
 * Describes the "queueDetail" request and keeps its query parameters, whose vhost and queue
 * entries pick out one queue. Equality and hash depend only on the constant action name, never on
 * the parameters.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqQueueDetailAction implements RabbitmqAction {
	
	private Map<String, String> params = null;

	@Override
	public String action() {
		return "queueDetail";
	}
	
	public RabbitmqQueueDetailAction() {
		
	}
	
	public RabbitmqQueueDetailAction(Map<String, String> params) {
		this.params = params;
	}
	
	public String getVhost() {
		return params.get("vhost");
	}

	public String getQueueName() {
		return params.get("queue");
	}

	@Override
	public boolean equals(Object action) {
		return action instanceof RabbitmqQueueDetailAction && action().equals(((RabbitmqQueueDetailAction) action).action());
	}

	@Override
	public int hashCode() {
		return action().hashCode();
	}

}
