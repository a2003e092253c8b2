/*
 * Reads a classpath resource into a UTF-8 string, looked up relative to this class's package
 * unless the name starts with "/"; any failure, including a missing resource, is rethrown as an
 * unchecked exception.
 */
package kd.bos.monitor.util;

import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;

public class TemplateUtil {
	
	public static String loadTemplate(String name) {
		try (InputStream is=TemplateUtil.class.getResourceAsStream(name);
				InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8")){
			return CharStreams.toString(inputStreamReader);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}

}
