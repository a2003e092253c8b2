/*
 * Renders a throwable as text: the deepest cause's stack trace comes first, then the throwable's
 * own full trace, which repeats that cause under "Caused by". With no cause, the same trace
 * appears twice.
 */
package kd.bos.monitor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {

	public static String getExceptionStackTrace(Throwable e) {
	    if (e == null) {
	        return "";
	      }
	    try {
	        try (StringWriter sw = new StringWriter();
	             PrintWriter pw = new PrintWriter(sw) ) {
	          Throwable root = e;
	          while (root != null && root.getCause() != null) {
	            root = root.getCause();
	          }
	          if (root != null) {
	            root.printStackTrace(pw);
	          }
	          e.printStackTrace(pw);
	          pw.flush();
	          return sw.toString();
	        }
	      } catch (Exception ignored) {
	        // Falls back to the bare message, which may be null.
	        return e.getMessage();
	      }
	}
}
