/*
 * Finds the classes directly inside one package. It asks the class loader for every resource with
 * the package's path and lists the .class files, either in a directory or among a jar's entries.
 * Each one is loaded by name without running its initializer. Subpackages are not included, and a
 * class that fails to load is skipped without notice.
 */
package kd.bos.monitor.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 扫描包下的类(目录或jar)
 */
public class ClassUtil {

	public static List<Class<?>> getAllClassByPackageName(Package pkg) {
		String packageName = pkg.getName();
		String path = packageName.replace('.', '/');
		List<Class<?>> classes = new ArrayList<>();
		// ClassUtil's own loader is used, so only packages visible to it are found.
		ClassLoader loader = ClassUtil.class.getClassLoader();
		try {
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					// The URL path is percent-decoded, so a directory whose name holds spaces
					// (%20) still resolves.
					File[] files = new File(URLDecoder.decode(url.getFile(), Constant.UTF8)).listFiles();
					if (files == null) {
						continue;
					}
					for (File file : files) {
						addClass(classes, loader, packageName, file.getName());
					}
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						int pos = name.lastIndexOf('/');
						// A last slash at exactly the path's length keeps direct entries only. For
						// a/b, a/b/C.class matches, while a/b/c/D.class and a/bc/E.class don't.
						if (pos == path.length() && name.startsWith(path)) {
							addClass(classes, loader, packageName, name.substring(pos + 1));
						}
					}
				}
			}
		} catch (IOException e) {
			// IO failures become unchecked, so callers get a RuntimeException instead of an empty
			// list.
			throw new RuntimeException(e);
		}
		return classes;
	}

	private static void addClass(List<Class<?>> classes, ClassLoader loader, String packageName, String fileName) {
		if (!fileName.endsWith(".class")) {
			return;
		}
		try {
			// Passing false for initialize keeps static initializers from running just because a
			// class was scanned. 6 is the length of ".class".
			classes.add(Class.forName(packageName + '.' + fileName.substring(0, fileName.length() - 6), false, loader));
		} catch (ClassNotFoundException | LinkageError e) {
			// skip what can't be loaded
		}
	}
}
