/*
 * Describes the paged "queues" request and hands out its query parameters with defaults applied,
 * which the processor builds into a management API query string. Equality and hash use only the
 * constant action name.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqQueuesAction implements RabbitmqAction {

	private Map<String, String> params = null;

	@Override
	public String action() {
		return "queues";
	}

	public RabbitmqQueuesAction() {

	}

	public RabbitmqQueuesAction(Map<String, String> params) {
		this.params = params;
	}

	public String getVhost() {
		return params.get("vhost");
	}

	/**
	 * A missing page defaults to "1" and a missing page_size to "100". Missing name, sort and asc
	 * default to empty strings, and an empty sort means no sort is sent.
	 */
	public String getPage() {
		return (params.get("page") != null) ? params.get("page") : "1";
	}

	public String getPageSize() {
		return (params.get("page_size") != null) ? params.get("page_size") : "100";

	}

	public String getName() {
		return (params.get("name") != null) ? params.get("name") : "";

	}

	public String getSort() {
		return (params.get("sort") != null) ? params.get("sort") : "";
	}

	public String getAsc() {
		return (params.get("asc") != null) ? params.get("asc") : "";
	}

	@Override
	public boolean equals(Object action) {
		return action instanceof RabbitmqQueuesAction && action().equals(((RabbitmqQueuesAction) action).action());
	}

	@Override
	public int hashCode() {
		return action().hashCode();
	}

}
