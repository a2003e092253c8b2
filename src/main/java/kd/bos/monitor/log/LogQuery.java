/*
 * Declares the single log search that LogQueryFactory hands out. Every filter, the size and the
 * time window arrive in one call, and the outcome comes back as a QueryResult.
 */
package kd.bos.monitor.log;

import java.util.Date;

/**
 * 日志查询
 */
public interface LogQuery {

	QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, int timeEndHourOffSet, int timeRangeMinutes,
			String keyword, String slowLogger, boolean isDefine, Date begin, Date end);
}
