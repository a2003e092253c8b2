/*
 * Declares sending a redirect to a given URL.
 */
package kd.bos.monitor.httpserver;

import java.io.IOException;

public interface Redirectable {
	void sendRedirect(String url) throws IOException;
}
