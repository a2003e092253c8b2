package kd.bos.monitor.mq.rabbit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The rabbitmq action a processor handles; ActionFactory chooses the processor by it
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {

	Class<? extends RabbitmqAction> value();
}
