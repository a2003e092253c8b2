/*
 * Registers the monitor HTTP endpoints on a server. The server is either the built-in
 * MonitorHttpServer or an object of another web server type, reached through an HttpServerHandler
 * extension chosen by the webserver.type property (default "jetty"). Each route is wrapped so that
 * its real handler is built by a Supplier on the first request and cached in handlerMap by context
 * string. install(server) also records the server, so registyHandler can add routes to it later. A
 * static block prepares a Jolokia handler, and /jmx is registered only if that setup succeeded.
 */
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
import kd.bos.monitor.algox.FlinkProxyHandler;
import kd.bos.monitor.algox.FlinkResourceHandler;
import kd.bos.monitor.algox.IerpFlinkProxyHandler;
import kd.bos.monitor.algox.IerpFlinkResourceHandler;
import kd.bos.monitor.auth.LoginHandler;
import kd.bos.monitor.datasource.DataSourceHandler;
import kd.bos.monitor.dlock.DLockHandler;
import kd.bos.monitor.home.HomeHandler;
import kd.bos.monitor.jmx.chart.ChartJsonHandler;
import kd.bos.monitor.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.monitor.jmx.chart.ElkChartJsonHandler;
import kd.bos.monitor.log.LogQueryHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.mq.rabbit.handler.RabbitmqMgrHandler;
import kd.bos.monitor.objmem.ObjMeminfoHandler;
import kd.bos.monitor.proxy.IerpProxyHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.service.ClusterNodeHealthHandler;
import kd.bos.monitor.service.LoadBalanceMonitorHandler;
import kd.bos.monitor.service.NodeHealthHandler;
import kd.bos.monitor.service.ServiceCatalogHandler;
import kd.bos.monitor.service.jmx.NodeHealthJsonHandler;
import kd.bos.monitor.sysprop.SystemPropHandler;
import kd.bos.monitor.tempfile.DownloadHandler;
import kd.bos.monitor.thread.NewRemoteThreadHandler;
import kd.bos.monitor.thread.NewThreadDumpHandler;
import kd.bos.monitor.thread.NewThreadDumpProxyHandler;
import kd.bos.monitor.thread.ThreadDumpAllHandler;
import kd.bos.monitor.thread.ThreadDumpHandler;
import kd.bos.monitor.thread.ThreadDumpProxyHandler;
import kd.bos.monitor.trace.TraceHandler;
import kd.bos.monitor.trace.TraceJsonHandler;
import kd.bos.monitor.trace.TraceServiceHandler;
import kd.bos.monitor.trace.TraceSpanHandler;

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
	/**
	 * Keyed only by the context string, so two servers given the same context share one handler
	 * instance. ConcurrentHashMap.computeIfAbsent runs each supplier at most once per key, even
	 * under concurrent requests.
	 */
	private final static Map<String, HttpHandler> handlerMap = new ConcurrentHashMap<>(8);
	public static JolokiaHttpHandler jolokiaHttpHandler;

	/**
	 * Servers passed to install(server); read by registyHandler. Both methods are static
	 * synchronized, so the class lock guards this list.
	 */
	private final static List<Object> serverList = new ArrayList<>();

	/**
	 * Resolves an HttpServerHandler implementation by name for servers that are not a
	 * MonitorHttpServer.
	 */
	private final static ExtensionFactory<HttpServerHandler> httpServerFactory = ExtensionFactory.getExtensionFacotry(HttpServerHandler.class);
	
	static {
		try {
			// Jolokia options as alternating key and value entries: agent context /jmx,
			// restriction policy from the classpath, agent id "monitor", and discovery off.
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

	/**
	 * Registers at the root context and records the server for later registyHandler calls.
	 */
	public static synchronized void install(final Object server) throws IOException {
		installHandlers(server, "");
		serverList.add(server);
	}

	/**
	 * Does not record the server, so routes added later through registyHandler never reach it.
	 */
	public static void install(final Object server, final String contextPath) throws IOException {
		installHandlers(server, contextPath);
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

	private static synchronized void installHandlers(final Object server, final String contextPath) {
		addHandler(server, contextPath + "/monitor/eye/old/", HomeHandler::new);
		addHandler(server, contextPath + "/monitor/eye/old", HomeHandler::new);

		addHandler(server, contextPath + "/monitor/", HomeHandler::new);
		addHandler(server, contextPath + "/monitor", HomeHandler::new);

		// Enabled only when the property is exactly "true".
		if("true".equals(System.getProperty("servicecatalog.monitor.enable"))){
			addHandler(server, contextPath + "/monitor/service/servicecatalog", () -> new ServiceCatalogHandler("/monitor/servicecatalog"));
			addHandler(server, contextPath + "/monitor0/service/servicecatalog", () -> new ServiceCatalogHandler("/monitor0/servicecatalog"));
		}

		if("true".equals(System.getProperty("node.malfunction.simulation.enable"))){
			addHandler(server,contextPath + "/monitor/clusternodehealth",() -> new ClusterNodeHealthHandler("/monitor/clusternodehealth"));
			addHandler(server,contextPath + "/monitor/eye/clusternodehealth",() -> new ClusterNodeHealthHandler("/monitor/clusternodehealth"));
		}

		// 首页的链接相对于其所在目录(/monitor/ 或 /monitor/eye/)
		for (String home : new String[] { "/monitor/", "/monitor/eye/" }) {
			// Example: contextPath "/app" with home "/monitor/eye/" gives base
			// "/app/monitor/eye/". Handler constructors mostly receive home without contextPath.
			final String base = contextPath + home;
			if ("true".equals(System.getProperty("servicecatalog.monitor.enable"))) {
				addHandler(server, base + "servicecatalog", () -> new ServiceCatalogHandler(home + "servicecatalog"));
			}
			addHandler(server, base + "login", LoginHandler::new);
			addHandler(server, base + "proxy", ProxyHandler::new);
			addPrefixHandler(server, base + "proxy2/", ProxyHandler::new);
			addHandler(server, base + "logquery", LogQueryHandler::new);
			addHandler(server, base + "download", DownloadHandler::new);
			addHandler(server, base + "newthreaddump", () -> new NewThreadDumpHandler(home + "newthreaddump"));
			addHandler(server, base + "newremotethreaddump", () -> new NewRemoteThreadHandler(home + "newremotethreaddump"));
			addHandler(server, base + "newthreaddumpproxy", NewThreadDumpProxyHandler::new);
			addHandler(server, base + "threaddumpall", () -> new ThreadDumpAllHandler(home + "threaddumpall"));
			addPrefixHandler(server, base + "tc/", () -> new TraceHandler("/bos-monitor/trace"));
			addHandler(server, base + "tc/api/services", TraceServiceHandler::new);
			addHandler(server, base + "tc/api/spans", TraceSpanHandler::new);
			addPrefixHandler(server, base + "tc/api/trace/", TraceJsonHandler::new);
			// Unlike most routes, the rabbit API address given to MetricHandler includes
			// contextPath, because it is built from base.
			addHandler(server, base + "rabbit", () -> new MetricHandler("/bos-monitor/rabbit", "", base + "rabbit/api"));
			addHandler(server, base + "rabbit/api", RabbitmqMgrHandler::new);
			addPrefixHandler(server, base + "algox/", () -> new FlinkResourceHandler("/bos-monitor/flink", home + "algox"));
		}

		addHandler(server, contextPath + "/monitor0/threaddump", () -> new ThreadDumpHandler("/monitor0/threaddump"));
		addHandler(server, contextPath + "/monitor0/threaddumpproxy", () -> new ThreadDumpProxyHandler("/monitor0/threaddumpproxy"));
		addHandler(server, contextPath + "/monitor0/systemproperties", SystemPropHandler::new);
		addHandler(server, contextPath + "/monitor0/datasource", DataSourceHandler::new);
		addHandler(server, contextPath + "/monitor0/dlock", () -> new DLockHandler("/monitor0/dlock"));
		addHandler(server, contextPath + "/monitor0/metric", () -> new MetricHandler(MONITOR_JMX_WEB, "/jmx", "/monitor0/metric/chartjson"));
		addHandler(server, contextPath + "/monitor0/metric/chartjson", ChartJsonHandler::new);
		addHandler(server, contextPath + "/monitor0/metric-pool", () -> new MetricHandler(MONITOR_JMX_WEB, "/jmx", "/monitor0/metric-pool/chartjson"));
		addHandler(server, contextPath + "/monitor0/metric-pool/chartjson", ConnectPoolChartJsonHandler::new);
		addHandler(server, contextPath + "/monitor0/metric-elk", () -> new MetricHandler(MONITOR_JMX_WEB, "/jmx", "/monitor0/metric-elk/chartjson"));
		addHandler(server, contextPath + "/monitor0/metric-elk/chartjson", ElkChartJsonHandler::new);
		addHandler(server, contextPath + "/monitor0/nodehealthcharts", () -> new MetricHandler(MONITOR_JMX_WEB, "/jmx", "/monitor0/nodehealthcharts/chartjson"));
		addHandler(server, contextPath + "/monitor0/nodehealthcharts/chartjson", NodeHealthJsonHandler::new);
		// Null here means the static setup failed, so /jmx is left unmapped.
		if (jolokiaHttpHandler != null) {
			addPrefixHandler(server, contextPath + "/jmx", () -> jolokiaHttpHandler);
		}
		addHandler(server, contextPath + "/monitor0/meminfo", () -> new ObjMeminfoHandler("/bos-monitor/objmem", "/monitor0/meminfo"));
		addHandler(server, contextPath + "/monitor0/nodehealth", () -> new NodeHealthHandler("/monitor0/nodehealth"));
		addHandler(server, contextPath + "/monitor0/lbmonitor", () -> new LoadBalanceMonitorHandler("/monitor0/lbmonitor"));
		addPrefixHandler(server, contextPath + "/monitor0/algoxfp/", FlinkProxyHandler::new);
	}

	/** 前缀路径: servlet容器另需 /* 映射 */
	private static void addPrefixHandler(final Object server, final String context, final Supplier<HttpHandler> handlerSupplier) {
		addHandler(server, context, handlerSupplier);
		if (!(server instanceof MonitorHttpServer)) {
			addHandler(server, context + (context.endsWith("/") ? "*" : "/*"), handlerSupplier);
		}
	}

	public static synchronized void registyHandler(final String contextPath,
			final Supplier<HttpHandler> handlerSupplier) {
		// Routes registered before any install(server) call are not kept; no pending list exists.
		if (serverList.isEmpty()) {
			return;
		}
		serverList.forEach(v -> addHandler(v, contextPath, handlerSupplier));
	}


	private static void addHandler(final Object server, final String context, final Supplier<HttpHandler> handlerSupplier) {
		// the real handler is created on first request and cached per context
		final HttpHandler handler = exchange -> {
			// Any exception from building or running the handler, IOException included, is
			// rethrown as KDException with BosErrorCode.bOS.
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

		// The built-in server needs no extension lookup.
		if (server instanceof MonitorHttpServer) {
			((MonitorHttpServer) server).addHandler(context, handler);
			return;
		}
		// The extension is looked up on every registration, using the webserver.type property at
		// call time.
		final HttpServerHandler httpServerHandler = httpServerFactory.getExtension(System.getProperty("webserver.type",
				"jetty"));
		httpServerHandler.addHandler(server,context,handler);
	}

	
	
}
