/*
 * Wraps the JDK HttpServer, bound to the host address from NetAddressUtils, and serves requests on
 * a fixed pool of four threads named monitor-http-N. Handlers are added by context. start then
 * attaches the pool and begins serving, and stop halts at once before shutting the pool down. The
 * most recently constructed instance is kept for getInstance.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.util.NetAddressUtils;

public class MonitorHttpServer{

	private static MonitorHttpServer instance = null;

	public final static String THREAD_NAME = "monitor-http";


	private HttpServer server;

	private ExecutorService executor;
	private AtomicLong id = new AtomicLong();

	public MonitorHttpServer(int port) throws IOException {
		// A backlog of 0 lets the JDK use its system default.
		server = HttpServer.create(new InetSocketAddress(NetAddressUtils.getBindedHostIP(), port), 0);

		executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r,THREAD_NAME+"-"+id.incrementAndGet());
			}
		});

		// Overwrites any earlier instance, so getInstance returns the last server built.
		instance = this;
	}
	
	
	public void addHandler(String context,HttpHandler handler) {
		server.createContext(context, handler);
	}

	public void addHandler(String context,HandlerProvider provider) {
		server.createContext(context, provider.get());
	}

	
	public void start() throws IOException {
		// The executor must be set before server.start, because the JDK HttpServer rejects
		// setExecutor afterwards.
		server.setExecutor(executor);
		server.start();
	}

	public static MonitorHttpServer getInstance() {
		return instance;
	}



	public void stop()  {
		// A delay of 0 stops at once without waiting for exchanges in progress.
		server.stop(0);
		executor.shutdown();
	}
	
	


	
}
