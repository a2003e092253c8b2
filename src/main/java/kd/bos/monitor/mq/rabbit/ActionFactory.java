package kd.bos.monitor.mq.rabbit;

import java.lang.reflect.Modifier;

import kd.bos.monitor.mq.rabbit.processor.RabbitmqActionProcessor;
import kd.bos.monitor.util.ClassUtil;

/**
 * The processor of a rabbitmq action: the class of package kd.bos.monitor.mq.rabbit.processor whose
 * {@link Action} names the action's class. An action without processor throws IllegalArgumentException.
 *
 */
public class ActionFactory {

	@SuppressWarnings("unchecked")
	public static RabbitmqActionProcessor<String> getProcessor(RabbitmqAction action) {
		for (Class<?> clazz : ClassUtil.getAllClassByPackageName(RabbitmqActionProcessor.class.getPackage())) {
			Action annotation = clazz.getAnnotation(Action.class);
			if (annotation == null || annotation.value() != action.getClass()
					|| !RabbitmqActionProcessor.class.isAssignableFrom(clazz) || clazz.isInterface()
					|| Modifier.isAbstract(clazz.getModifiers())) {
				continue;
			}
			try {
				return (RabbitmqActionProcessor<String>) clazz.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create rabbitmq processor " + clazz.getName(), e);
			}
		}
		throw new IllegalArgumentException("no processor for rabbitmq action: " + action.action());
	}
}
