/*
 * Starts the monitor HTTP server on the port from MonitorConfig, or on a free port found by
 * probing upward when no port is configured. Every start builds a MonitorHttpServer, installs its
 * handlers and post functions, then starts it. The dynamic path records the chosen port in a
 * system property.
 */
package kd.bos.monitor;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.config.MonitorConfigKeys;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.monitor.postfunction.PostFuncInstaller;
import kd.bos.util.NetAddressUtils;

public class MonitorServerMain 
{
	private static final Log logger = LogFactory.getLog(MonitorHttpServer.class);
	
	public static void start() throws IOException
	{
		String portStr = MonitorConfig.getMonitorPort();
		if(portStr == null)
		{
			startByDynamicPort();
		} else 
		{
			// A non-numeric setting makes parseInt throw an unchecked NumberFormatException, which
			// propagates to the caller.
			int port = Integer.parseInt(portStr);
			start(port);
		}
	}
	
	public static void startByDynamicPort() throws IOException
	{
		int max = 20;
	    int index = 0;
	    // Each attempt asks for an available port from port + 1, so probing begins at 9998 and a
	    // port that failed to start is never tried again.
	    int port = 9997;
	    while (index++ < max)
	    {
	      try
	      {
	    	  port = NetAddressUtils.getAvailablePort(port + 1);
	    	  start0(port);
	      } catch(IOException e)
	      {
	    	  logger.error("monitor start exception", e);
	    	  continue;
	      }
	      break;
	    }
	    // index only exceeds max when every attempt failed
	    if (index > max) {
	      throw new IOException("Can't start MonitorServerMain, please config MONITOR_HTTP_PORT");
	    }
	    // The port was not configured, so this property is the only record of where the server
	    // ended up listening.
	    System.setProperty(MonitorConfigKeys.KEY_HTTPSERVER_PORT, String.valueOf(port));
	}
	
	
	public static void start(int port) throws IOException
	{
		// A value of -1 means no fixed port and falls back to probing.
		if(port == -1)
		{
			
			startByDynamicPort();
		} else 
		{
			start0(port);
		}
	}
	
	public static void start0(int port) throws IOException
	{
		MonitorHttpServer httpServer = new MonitorHttpServer(port);
		// Handlers and post functions are installed before start, so they are in place before the
		// server accepts requests.
		MonitorInstaller.install(httpServer);
		PostFuncInstaller.install();
		httpServer.start();
	}
}
