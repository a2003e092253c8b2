/*
 * Hands every caller the same ESLogQuery instance, created once when the class loads.
 */
package kd.bos.monitor.log;

public class LogQueryFactory {

	private static final LogQuery LOG_QUERY = new ESLogQuery();

	public static LogQuery getLogQuery() {
		return LOG_QUERY;
	}
}
