// Stand-in for the Apusic (AAS) application server's web application context (com.apusic.ams.Context). Apusic (AAS) is
// Tomcat-derived, so this is embedded Tomcat's StandardContext: add it to a Tomcat host and Tomcat serves the
// servlets mounted in it. Its wrapper class is fixed to com.apusic.ams.Wrapper, which createWrapper() returns.
package com.apusic.ams;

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
