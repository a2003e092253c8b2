/*
 * Contract for running one RabbitMQ action; the HTTP handler uses it with String results.
 */
package kd.bos.monitor.mq.rabbit.processor;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

/**
 * rabbitmq 操作处理器
 *
 */
public interface RabbitmqActionProcessor<R> {

	public R process(RabbitmqAction mqAction);
}
