package kd.bos.monitor.mq.rabbit;

/**
 * A rabbitmq management request, chosen by the request parameter action
 *
 */
public interface RabbitmqAction {

	String action();
}
