// Stand-in for the TongWeb application server's web application context (com.tongweb.container.Context).
// TongWeb is Tomcat-derived, so this is embedded Tomcat's StandardContext: add it to a Tomcat host and Tomcat
// serves the servlets mounted in it (ServletContainer.addServlet, addServletMappingDecoded).
package com.tongweb.container;

import org.apache.catalina.core.StandardContext;

public class Context extends StandardContext {
}
