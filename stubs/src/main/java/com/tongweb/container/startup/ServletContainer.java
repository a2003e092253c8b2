// Stand-in for TongWeb's com.tongweb.container.startup.ServletContainer (its embedded-server helper): adding a
// servlet to a context hands on to embedded Tomcat's Tomcat.addServlet.
package com.tongweb.container.startup;

import javax.servlet.Servlet;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

import com.tongweb.container.Context;

public final class ServletContainer {
    private ServletContainer() {
    }

    public static Wrapper addServlet(Context ctx, String servletName, Servlet servlet) {
        return Tomcat.addServlet(ctx, servletName, servlet);
    }
}
