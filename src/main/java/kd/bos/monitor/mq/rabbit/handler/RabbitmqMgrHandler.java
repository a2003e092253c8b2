/*
 * Serves a RabbitMQ management request over HTTP. The raw query string becomes a parameter map,
 * ActionBuilder turns that map into an action, and ActionFactory is asked for a processor for that
 * action. The JSON string the processor returns is written back on the same exchange.
 */
package kd.bos.monitor.mq.rabbit.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.mq.rabbit.ActionBuilder;
import kd.bos.monitor.mq.rabbit.ActionFactory;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqActionProcessor;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.UriQuery;

/**
 * rabbitmq 管理请求处理器
 *
 */
public class RabbitmqMgrHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {

		// When redirectTo404 returns true, handling stops here and this method writes nothing.
		boolean disable = ClassicTo404.redirectTo404(exchange);

		if (disable)
			return;
		
		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
		
		RabbitmqAction action = ActionBuilder.build(params);
		
		RabbitmqActionProcessor<String> processor = ActionFactory.getProcessor(action);
		
		String json = processor.process(action);
		
		writeJson(json, exchange);
	}
	
}
