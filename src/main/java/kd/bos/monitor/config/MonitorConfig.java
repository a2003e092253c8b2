/*
 * Gathers facts about the running node for the monitor: its HTTP address, its RPC port and a
 * NodeInfo record. getNodeInfo builds that record from instance settings, system properties,
 * network lookups and the other methods here, then caches it in a static field. Later calls
 * therefore return the same object and do not see later property changes.
 */
package kd.bos.monitor.config;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

public class MonitorConfig {
	private static final boolean isPreferIPv6 = NetAddressUtils.isPreferIPv6();
	private static final Log logger = LogFactory.getLog(MonitorConfig.class);
	
    private static NodeInfo nodeInfo;
    
    public static String getMonitorPort() {
        // Read through SystemProperties under MONITOR_HTTP_PORT, falling back to the string "9999"
        // when unset.
        return SystemProperties.getProperty(
        		MonitorConfigKeys.KEY_HTTPSERVER_PORT, "9999");
    }

    public static String getMonitorIp() {
        String ip = NetAddressUtils.getLocalIpAddress();
        // A bare IPv6 address gets square brackets so that a port can follow it; an address
        // already starting with '[' is left alone.
        if (isPreferIPv6) {
            if (!ip.startsWith("[")) {
                ip = "[" + ip + "]";
            }
        }
        return ip;
    }

    public static NodeInfo getNodeInfo() {
        // The record is built only while the cached field is null, and it is stored in the field
        // only after every setter has run.
        if (nodeInfo == null) {
        	NodeInfo info = new NodeInfo();
            info.setClusterName(Instance.getClusterName());

            String appName = Instance.getAppName();
            info.setAppName(appName);
            // The display name is set only for gateway nodes and reads appName plus "(gateway)",
            // so "web" becomes "web(gateway)"; on other nodes it stays unset.
            if (isGateway()) {
				if ("web".equals(appName)) {
					info.setShowAppName("web(gateway)");
				} else {
                info.setShowAppName(appName + "(gateway)");
            }
            }
            StringBuilder configAppName = new StringBuilder();
            String names[] = Instance.getConfigAppName();
            // Each name is followed by a comma, so ["a", "b"] gives "a,b," and an empty array
            // gives an empty string.
            for (int i = 0; i < names.length; i++) {
            	configAppName.append(names[i]).append(",");
            } 
            info.setConfigAppName(configAppName.toString());
            info.setInstanceId(Instance.getInstanceId());
            info.setAppIds(Instance.getAppIds());

            String ip = getMonitorIp();
            String monitorPort = getMonitorPort();
            info.setIp(ip);
            info.setMonitorPort(monitorPort);

            info.setHostIp(System.getProperty(MonitorConfigKeys.KEY_HTTPSERVER_HOST_IP));
            info.setHostMonitorPort(System.getProperty(MonitorConfigKeys.KEY_HTTPSERVER_HOST_PORT));
            try {
            	info.setHostName(NetAddressUtils.getLocalHostName());
            } catch (Exception e) {
            	logger.error("get local hostName exception", e);
            }		

            String port = WebPortUtil.getWebPort(null);
            if (port != null) {
            	info.setWebPort(port);
            }

            // The mservice port and both registration flags are recorded only when SERVICE_PORT is
            // set. Boolean.parseBoolean turns any value other than a case-insensitive "true" into
            // false.
            port = System.getProperty("SERVICE_PORT");
            if (port != null) {
            	info.setMservicePort(port);
            	
            	String s = System.getProperty("dubbo.registry.register");
            	if (s != null) {
            		info.setDubboRegister(Boolean.parseBoolean(s));
            	}

            	s = System.getProperty("mq.consumer.register");
            	if (s != null) {
            		info.setMqConsumerRegister(Boolean.parseBoolean(s));
            	}
            }

            info.setRpcPort(getRpcPort());
                    
            info.setWebNode(WebPortUtil.isWebNode());
            info.setGateWay(isGateway());
            nodeInfo = info;
        }
        return nodeInfo;
    }

    public static String getRpcPort(){
    	String rpcPort;
    	// Picks the port by RPC type. Dubbo reads dubbo.protocol.port (default "20880"), and feign
    	// uses the web port. Assembly prefers monitor.custom.rpc.port, then dubbo.protocol.port,
    	// then "20880". Any other type prefers monitor.custom.rpc.port, then the web port.
    	if("dubbo".equals(MserviceAssemblyConfig.getMserviceRpcType())){
    		rpcPort = System.getProperty("dubbo.protocol.port", "20880");
    	}else if("feign".equals(MserviceAssemblyConfig.getMserviceRpcType())){
    		rpcPort = WebPortUtil.getWebPort(WebPortUtil.getServerPort());
    	}else if("assembly".equals(MserviceAssemblyConfig.getMserviceRpcType())){
    		rpcPort = System.getProperty("monitor.custom.rpc.port", System.getProperty("dubbo.protocol.port", "20880"));
    	}else{
    		rpcPort = System.getProperty("monitor.custom.rpc.port", WebPortUtil.getWebPort(WebPortUtil.getServerPort()));
    	}
    	return rpcPort;
    }
    
    private static boolean isGateway(){
    	final String TRUE = "true";
    	final String WEBSTR = "web";
    	boolean isWebNode;
		String appName = SystemProperties.getWithEnv("appName");
		String configAppName = SystemProperties.getWithEnv("configAppName");
    	String webmserviceinone = SystemProperties.getWithEnv("webmserviceinone");
    	String isMserviceNode = SystemProperties.getWithEnv("isMserviceNode");
    	
    	// The first match wins. An appName of "web" gives true, and webmserviceinone or
    	// isMserviceNode equal to "true" gives false. A configAppName containing "mservice" gives
    	// false before "web" is checked, so "web,mservice" gives false.
    	if(WEBSTR.equals(appName)){
    		isWebNode = true;
    	}else if(TRUE.equals(webmserviceinone)){
		  	isWebNode = false;
		}else if(TRUE.equals(isMserviceNode)){
			isWebNode = false;
		}else if(configAppName != null && configAppName.indexOf("mservice") >= 0){
			isWebNode = false;
		}else if(configAppName != null && configAppName.indexOf(WEBSTR) >= 0){
			isWebNode = true;
		}else{
			isWebNode = false;
		}
    	return isWebNode;
    }
}
