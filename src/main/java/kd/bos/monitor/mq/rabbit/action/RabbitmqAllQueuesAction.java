/*
 * Describes the "allqueues" request and keeps its query parameters, from which only the vhost is
 * read. Equality and hash come only from the constant action name, so any two instances compare
 * equal whatever their parameters.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqAllQueuesAction implements RabbitmqAction {
	
	private Map<String, String> params = null;

	@Override
	public String action() {
		return "allqueues";
	}
	
	public RabbitmqAllQueuesAction() {
		
	}
	
	public RabbitmqAllQueuesAction(Map<String, String> params) {
		this.params = params;
	}

	public String getVhost() {
		return params.get("vhost");
	}

	@Override
	public boolean equals(Object action) {
		return action instanceof RabbitmqAllQueuesAction && action().equals(((RabbitmqAllQueuesAction) action).action());
	}

	@Override
	public int hashCode() {
		return action().hashCode();
	}
	
}
