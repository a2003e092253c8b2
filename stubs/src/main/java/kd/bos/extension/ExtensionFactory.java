// Stand-in for the BOS platform's extension registry kd.bos.extension.ExtensionFactory.
// The extensions of an interface are named in every classpath resource
// META-INF/extensions/<interface name>.properties (lines name=implementation class; where two resources name
// the same extension, the one earlier on the classpath wins). One instance per name, made on first use.
// An implementation that does not implement the interface (the platform's own ones are built without the
// monitor's interfaces) is adapted by a proxy calling its public method of the same name and parameter types.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final ClassLoader loader;
    private final Map<String, String> classNames = new ConcurrentHashMap<>();
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.loader = context != null ? context : type.getClassLoader();
        String resource = "META-INF/extensions/" + type.getName() + ".properties";
        try {
            Enumeration<URL> urls = loader.getResources(resource);
            while (urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
                for (String name : properties.stringPropertyNames()) {
                    classNames.putIfAbsent(name, properties.getProperty(name).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    /** The extension registered under this name, or null when there is none. */
    public T getExtension(String name) {
        if (name == null || !classNames.containsKey(name)) {
            return null;
        }
        return extensions.computeIfAbsent(name, n -> create(classNames.get(n)));
    }

    private T create(String className) {
        try {
            Class<?> implClass = Class.forName(className, true, loader);
            Object impl = implClass.newInstance();
            if (type.isInstance(impl)) {
                return type.cast(impl);
            }
            return adapt(impl);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make extension " + className + " of " + type.getName(), e);
        }
    }

    private T adapt(Object impl) throws NoSuchMethodException {
        final Map<Method, Method> targets = new ConcurrentHashMap<>();
        for (Method method : type.getMethods()) {
            targets.put(method, impl.getClass().getMethod(method.getName(), method.getParameterTypes()));
        }
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Method target = targets.get(method);
            if (target == null) {
                target = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
            }
            try {
                return target.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return type.cast(proxy);
    }
}
