// Stand-in for the BES application server's servlet wrapper (com.bes.enterprise.webtier.Wrapper): embedded Tomcat's
// StandardWrapper (setServlet, setName), made by com.bes.enterprise.webtier.Context.createWrapper().
package com.bes.enterprise.webtier;

import org.apache.catalina.core.StandardWrapper;

public class Wrapper extends StandardWrapper {
}
