/*
 * Template for loading plugins. process scans the package of getBaseClass, creates each class that
 * match accepts through its public no-argument constructor, and passes the list to processClasses.
 */
package kd.bos.monitor.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.util.ClassUtil;

public abstract class AbstractClassloader<T> {

	public abstract Class<?> getBaseClass();

	public void process() {
		List<Class<?>> clsList = ClassUtil.getAllClassByPackageName(getBaseClass()
				.getPackage());
		List<T> objs = new ArrayList<>();
		for (Class<?> cls : clsList) {
			if ((!match(cls))) {
				continue;
			}

			// Classes that cannot be instantiated are skipped without notice.
			try {
				@SuppressWarnings("unchecked")
				T obj = (T) cls.newInstance();
				objs.add(obj);
			} catch (InstantiationException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			}
		}
		processClasses(objs);
	}

	public abstract void processClasses(List<T> tList);
	
	public abstract boolean match(Class<?> cls);
}
