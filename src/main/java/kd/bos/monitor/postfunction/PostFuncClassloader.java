/*
 * Adapts the generic AbstractClassloader to post functions: it names PostFunc as the base type,
 * accepts only classes carrying @PostFunction, and pushes the resulting instances into
 * PostFuncFactory.
 */
package kd.bos.monitor.postfunction;

import java.util.List;

import kd.bos.monitor.core.AbstractClassloader;

public class PostFuncClassloader extends AbstractClassloader<PostFunc> {

	@Override
	public Class<?> getBaseClass() {
		return PostFunc.class;
	}

	@Override
	public void processClasses(List<PostFunc> functions) {
		PostFuncFactory.addFunctions(functions);
	}

	@Override
	public boolean match(Class<?> cls) {
		PostFunction anno = cls.getAnnotation(PostFunction.class);
		if (anno != null) {
			return true;
		}
		return false;
	}
}
