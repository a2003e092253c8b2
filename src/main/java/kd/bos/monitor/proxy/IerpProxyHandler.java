/*
 * Calls handle0 directly, skipping the inherited handle, and needs no login, so it forwards only
 * to nodes or this server.
 */
package kd.bos.monitor.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * ierp上下文的代理(proxy3), 与其他Ierp处理器一样不经过监控登录
 */
public class IerpProxyHandler extends ProxyHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		handle0(exchange);
	}

	@Override
	protected boolean needsLogin() {
		return false;
	}
}
