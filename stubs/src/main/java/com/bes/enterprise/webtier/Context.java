// Stand-in for the BES application server's web application context (com.bes.enterprise.webtier.Context). BES is
// Tomcat-derived, so this is embedded Tomcat's StandardContext: add it to a Tomcat host and Tomcat serves the
// servlets mounted in it. Its wrapper class is fixed to com.bes.enterprise.webtier.Wrapper, which createWrapper() returns.
package com.bes.enterprise.webtier;

import org.apache.catalina.core.StandardContext;

public class Context extends StandardContext {
    public Context() {
        setWrapperClass(Wrapper.class.getName());
    }

    @Override
    public Wrapper createWrapper() {
        return (Wrapper) super.createWrapper();
    }
}
