/*
 * Describes the "overview" request; both constructors ignore parameters, and equality is the
 * default identity comparison.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqOverviewAction implements RabbitmqAction {

	@Override
	public String action() {
		return "overview";
	}
	
	public RabbitmqOverviewAction() {
		
	}

	public RabbitmqOverviewAction(Map<String, String> params) {
		
	}
}
