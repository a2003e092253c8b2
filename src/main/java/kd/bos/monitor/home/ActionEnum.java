/*
 * Defines the monitor actions, pairing each with a display name and a fixed key. The key is the
 * 'number' field, such as "threadStack". Each display name comes from BosRes in the "bos-monitor"
 * bundle, with a Chinese default. Both lookup methods scan every constant case-insensitively and
 * return null when nothing matches.
 */
package kd.bos.monitor.home;

import kd.bos.bundle.BosRes;

/**
 * Action枚举
 */
public enum ActionEnum {

	/**
	 * Display names are resolved once, when the enum class initializes, and are stored in the name
	 * field.
	 */
	THREADSTACK(BosRes.get("bos-monitor", "ActionEnum_0", "线程堆栈", new Object[]{}), "threadStack"), 
	SYSTEMATTRIBUTES(BosRes.get("bos-monitor", "ActionEnum_1", "系统属性", new Object[]{}), "systemAttributes"), 
	NODELOGQUERY(BosRes.get("bos-monitor", "ActionEnum_2", "节点日志查询", new Object[]{}), "nodeLogQuery"),
	REALTIMEMONITOR(BosRes.get("bos-monitor", "ActionEnum_3", "实时监控", new Object[]{}), "realTimeMonitor"),
	CONNECTIONPOOLMONITOR(BosRes.get("bos-monitor", "ActionEnum_4", "连接池监控", new Object[]{}), "connectionPoolMonitor"),
	ELKMONITOR(BosRes.get("bos-monitor", "ActionEnum_5", "elk数据监控", new Object[]{}), "elkMonitor"),
	DATASOURCE(BosRes.get("bos-monitor", "ActionEnum_6", "数据源", new Object[]{}), "dataSource"),
	DLOCK(BosRes.get("bos-monitor", "ActionEnum_7", "分布式锁", new Object[]{}), "dlock"),
	THREADCPUCOLLECT(BosRes.get("bos-monitor", "ActionEnum_8", "线程cpu采集", new Object[]{}), "threadCpuCollect"),
	MEMORYOBJECT(BosRes.get("bos-monitor", "ActionEnum_9", "内存对象信息", new Object[]{}), "memoryObject"),
	/**
	 * ALGOX passes the literal "algox" as its name instead of a bundle lookup.
	 */
	ALGOX("algox", "algox"),
	TESTSPEED(BosRes.get("bos-monitor", "ActionEnum_10", "测速", new Object[]{}), "testSpeed"),

	SERVICESTATUS(BosRes.get("bos-monitor", "ActionEnum_11", "服务状态", new Object[]{}), "serviceStatus"),
	STOPSERVICE(BosRes.get("bos-monitor", "ActionEnum_12", "暂停服务", new Object[]{}), "stopService"),
	RECOVERYSERVICE(BosRes.get("bos-monitor", "ActionEnum_13", "恢复服务", new Object[]{}), "recoveryService"),
	NODEHEALTH(BosRes.get("bos-monitor", "ActionEnum_14", "健康度", new Object[]{}), "nodehealth"),
	LOADBLANCE(BosRes.get("bos-monitor", "ActionEnum_15", "负载监控", new Object[]{}), "lbmonitor");

	private String name;
	private String number;

	private ActionEnum(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return this.name;
	}

	public String getNumber() {
		return this.number;
	}

	/**
	 * The loop never breaks, so the last matching constant in declaration order wins. A null or
	 * unknown name returns null.
	 */
	public static ActionEnum valueOfName(String name) {
		ActionEnum result = null;
		for (ActionEnum type : ActionEnum.values()) {
			if (type.name.equalsIgnoreCase(name)) {
				result = type;
			}
		}
		return result;
	}

	/**
	 * "THREADSTACK" or "threadstack" both return THREADSTACK. LOADBLANCE matches "lbmonitor", not
	 * its constant name.
	 */
	public static ActionEnum valueOfNumber(String number) {
		ActionEnum result = null;
		for (ActionEnum type : ActionEnum.values()) {
			if (type.number.equalsIgnoreCase(number)) {
				result = type;
			}
		}
		return result;
	}
}
