package kd.bos.monitor.mq.rabbit;

import java.lang.reflect.Modifier;
import java.util.Map;

import kd.bos.monitor.mq.rabbit.action.RabbitmqVhostsAction;
import kd.bos.monitor.util.ClassUtil;

/**
 * Builds the rabbitmq action the request parameter action names: the class of package
 * kd.bos.monitor.mq.rabbit.action whose action() equals it, made with the request parameters.
 * An unknown action throws IllegalArgumentException.
 *
 */
public class ActionBuilder {

	private static final String ACTION = "action";

	public static RabbitmqAction build(Map<String, String> params) {
		String name = params.get(ACTION);
		for (Class<?> clazz : ClassUtil.getAllClassByPackageName(RabbitmqVhostsAction.class.getPackage())) {
			if (!RabbitmqAction.class.isAssignableFrom(clazz) || clazz.isInterface()
					|| Modifier.isAbstract(clazz.getModifiers())) {
				continue;
			}
			RabbitmqAction action;
			try {
				action = (RabbitmqAction) clazz.getConstructor(Map.class).newInstance(params);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create rabbitmq action " + clazz.getName(), e);
			}
			if (action.action().equals(name)) {
				return action;
			}
		}
		throw new IllegalArgumentException("unknown rabbitmq action: " + name);
	}
}
