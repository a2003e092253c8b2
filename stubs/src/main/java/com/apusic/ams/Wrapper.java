// Stand-in for the Apusic (AAS) application server's servlet wrapper (com.apusic.ams.Wrapper): embedded Tomcat's
// StandardWrapper (setServlet, setName), made by com.apusic.ams.Context.createWrapper().
package com.apusic.ams;

import org.apache.catalina.core.StandardWrapper;

public class Wrapper extends StandardWrapper {
}
