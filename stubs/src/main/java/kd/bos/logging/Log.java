// Stand-in for the BOS platform's logger interface kd.bos.logging.Log (made by LogFactory, backed by slf4j).
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Throwable t);
}
