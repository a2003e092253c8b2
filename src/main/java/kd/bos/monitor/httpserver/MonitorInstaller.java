package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.monitor.algox.IerpFlinkProxyHandler;
import kd.bos.monitor.algox.IerpFlinkResourceHandler;
import kd.bos.monitor.home.HomeHandler;
import kd.bos.monitor.proxy.IerpProxyHandler;
import kd.bos.monitor.service.ClusterNodeHealthHandler;
import kd.bos.monitor.service.ServiceCatalogHandler;

import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

/**
 * 视图加载入口
 */
public class MonitorInstaller {

	private final static String JMXAPIURL = "jmxapiUrl";
	private final static String CHARTJSONURL = "chartJsonUrl";
	private final static String MONITOR_JMX_WEB = "/bos-monitor/jmx/web";
	private final static Map<String, HttpHandler> handlerMap = new ConcurrentHashMap<>(8);
	public static JolokiaHttpHandler jolokiaHttpHandler;

	private final static List<Object> serverList = new ArrayList<>();

	private final static ExtensionFactory<HttpServerHandler> httpServerFactory = ExtensionFactory.getExtensionFacotry(HttpServerHandler.class);
	
	static {
		try {
			final List<Object> list = new ArrayList<>(4);
			list.add(ConfigKey.AGENT_CONTEXT);
			list.add("/jmx");
			list.add(ConfigKey.POLICY_LOCATION);
			list.add(MonitorInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
			list.add(ConfigKey.AGENT_ID);
			list.add("monitor");
			list.add(ConfigKey.DISCOVERY_ENABLED);
			list.add("false");
			Configuration configuration = new Configuration(list.toArray());
			jolokiaHttpHandler = new JolokiaHttpHandler(configuration);
			jolokiaHttpHandler.start(false);

		} catch (final Exception e) {
			jolokiaHttpHandler = null;
		}

	}

	public static void install(final Object server) throws IOException {
		install1(server, "");
		serverList.add(server);
	}

	public static void install(final Object server, final String contextPath) throws IOException {
		install1(server, contextPath);
	}
	
	public static void installIerp(final Object server) throws IOException {
		installIerp0(server,"");
	}
	
	public static synchronized void installIerp0(final Object server, final String contextPath) {

		addHandler(server, contextPath +"/cbs/rt/ax",
				() -> new IerpFlinkResourceHandler("/bos-monitor/flink", contextPath +"/cbs/rt/ax"));
		addHandler(server, contextPath +"/cbs/rt/ax/*",
				() -> new IerpFlinkResourceHandler("/bos-monitor/flink", contextPath +"/cbs/rt/ax"));

		addHandler(server, contextPath + "/cbs/algoxfp/", IerpFlinkProxyHandler::new);
		addHandler(server, contextPath + "/cbs/algoxfp/*", IerpFlinkProxyHandler::new);
		addHandler(server, contextPath + "/cbs/rt/ax/proxy3/*", IerpProxyHandler::new);
	}

	private static synchronized void install1(final Object server, final String contextPath) {
		addHandler(server, contextPath + "/monitor/eye/old/", HomeHandler::new);
		addHandler(server, contextPath + "/monitor/eye/old", HomeHandler::new);

		addHandler(server, contextPath + "/monitor/", HomeHandler::new);
		addHandler(server, contextPath + "/monitor", HomeHandler::new);

		if("true".equals(System.getProperty("servicecatalog.monitor.enable"))){
			addHandler(server, contextPath + "/monitor/service/servicecatalog", () -> new ServiceCatalogHandler("/monitor/servicecatalog"));
			addHandler(server, contextPath + "/monitor0/service/servicecatalog", () -> new ServiceCatalogHandler("/monitor0/servicecatalog"));
		}

		if("true".equals(System.getProperty("node.malfunction.simulation.enable"))){
			addHandler(server,contextPath + "/monitor/clusternodehealth",() -> new ClusterNodeHealthHandler("/monitor/clusternodehealth"));
		}

	}

	public static synchronized void registyHandler(final String contextPath,
			final Supplier<HttpHandler> handlerSupplier) {
		if (serverList.isEmpty()) {
			return;
		}
		serverList.forEach(v -> addHandler(v, contextPath, handlerSupplier));
	}


	private static void addHandler(final Object server, final String context, final Supplier<HttpHandler> handlerSupplier) {
		// the real handler is created on first request and cached per context
		final HttpHandler handler = exchange -> {
			try {
				final HttpHandler lazyHandler = handlerMap.computeIfAbsent(context,
						key -> handlerSupplier.get());
				
				lazyHandler.handle(exchange);
			
			} catch (final Exception e) {
				throw new KDException(BosErrorCode.bOS, e);
			}
		};
		addHandler(server,context,handler);
	}

	private static void addHandler(final Object server, final String context, final HttpHandler handler) {

		if (server instanceof MonitorHttpServer) {
			((MonitorHttpServer) server).addHandler(context, handler);
			return;
		}
		final HttpServerHandler httpServerHandler = httpServerFactory.getExtension(System.getProperty("webserver.type",
				"jetty"));
		httpServerHandler.addHandler(server,context,handler);
	}

	
	
}
