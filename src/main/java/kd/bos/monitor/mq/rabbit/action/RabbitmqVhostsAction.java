/*
 * Describes the "vhosts" request, which takes no parameters, so the map constructor ignores its
 * argument. Equality and hash use only the constant action name, so all instances compare equal.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqVhostsAction implements RabbitmqAction {
	
	@Override
	public String action() {
		return "vhosts";
	}
	
	public RabbitmqVhostsAction() {
		
	}

	public RabbitmqVhostsAction(Map<String, String> params) {
		
	}

	@Override
	public boolean equals(Object action) {
		return action instanceof RabbitmqVhostsAction && action().equals(((RabbitmqVhostsAction) action).action());
	}

	@Override
	public int hashCode() {
		return action().hashCode();
	}
}
