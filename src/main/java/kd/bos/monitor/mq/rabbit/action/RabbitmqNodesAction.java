/*
 * Describes the "nodes" request, which takes no parameters, so the map constructor ignores its
 * argument. Equality and hash use only the constant action name, so all instances compare equal.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqNodesAction implements RabbitmqAction {

	@Override
	public String action() {
		return "nodes";
	}

	public RabbitmqNodesAction() {

	}
	
	@SuppressWarnings("rawtypes")
	public RabbitmqNodesAction(Map param) {
		
	}

	@Override
	public boolean equals(Object action) {
		return action instanceof RabbitmqNodesAction && action().equals(((RabbitmqNodesAction) action).action());
	}

	@Override
	public int hashCode() {
		return action().hashCode();
	}

}
