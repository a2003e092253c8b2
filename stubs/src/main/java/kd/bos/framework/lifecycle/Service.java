// Stand-in for the BOS platform's service lifecycle interface (kd.bos.framework.lifecycle.Service):
// what the platform starts at boot, as ServiceLauncher does here.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    boolean isStarted();

    void start();

    void stop();
}
