// Stand-in for the BOS platform's start: the part the platform plays for the monitor, and no more.
// java ... kd.bos.framework.lifecycle.ServiceLauncher <class name>...
// Each named class that implements Service is instantiated and started; any other named class has its
// public static no-arg start() called (as the platform does for kd.bos.monitor.jmx.JmxHttpAdapter).
// Everything else is read from -D properties by the classes themselves. The services are stopped, in
// reverse order, when the JVM shuts down; until then main waits.
package kd.bos.framework.lifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceLauncher {

    private static final Log LOG = LogFactory.getLog(ServiceLauncher.class);

    public static void main(String[] classNames) throws InterruptedException {
        if (classNames.length == 0) {
            System.err.println("usage: ServiceLauncher <class name>...  (a Service, or a class with public static start())");
            System.exit(2);
        }
        List<Service> started = new ArrayList<>();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (int i = started.size() - 1; i >= 0; i--) {
                try {
                    started.get(i).stop();
                } catch (RuntimeException e) {
                    LOG.error("stopping " + started.get(i).getName() + " failed", e);
                }
            }
            stopped.countDown();
        }, "ServiceLauncher-stop"));
        for (String className : classNames) {
            try {
                start(className, started);
            } catch (Throwable e) {
                LOG.error("starting " + className + " failed", e instanceof InvocationTargetException ? e.getCause() : e);
                System.exit(1);
            }
        }
        stopped.await();
    }

    private static void start(String className, List<Service> started) throws Exception {
        Class<?> type = Class.forName(className);
        if (Service.class.isAssignableFrom(type)) {
            Service service = (Service) type.newInstance();
            service.start();
            started.add(service);
            LOG.info("started service " + service.getName());
        } else {
            Method start = type.getMethod("start");
            if (!Modifier.isStatic(start.getModifiers())) {
                throw new IllegalArgumentException(className + " is no Service and its start() is not static");
            }
            start.invoke(null);
            LOG.info("called " + className + ".start()");
        }
    }
}
