package kd.bos.monitor.log;

import java.util.Date;

/**
 * Elasticsearch日志查询
 */
public class ESLogQuery implements LogQuery {

	@Override
	public QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, int timeEndHourOffSet, int timeRangeMinutes,
			String keyword, String slowLogger, boolean isDefine, Date begin, Date end) {
		QueryResult result = new QueryResult();
		result.setCode(-1);
		result.setMessage("TODO");
		return result;
	}
}
