/* Stand-in for the host platform: the logger that the project writes to. */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message, Throwable error);

    void error(Throwable error);

    void error(String message);
}
