/*
 * Holds every post function in one static list shared process-wide; addFunction drops null, and
 * getFunctions returns the live list, not a copy.
 */
package kd.bos.monitor.postfunction;

import java.util.ArrayList;
import java.util.List;

public class PostFuncFactory {

	private static List<PostFunc> functions = new ArrayList<>();

	public static void addFunctions(List<PostFunc> funcs) {
		functions.addAll(funcs);
	}

	public static void addFunction(PostFunc function) {
		if (function != null) {
			functions.add(function);
		}
	}

	public static List<PostFunc> getFunctions() {
		return functions;
	}

}
