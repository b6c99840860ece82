// Stand-in for the host platform's API (kd.bos): the logger interface; LogFactory's logger writes to stderr.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void error(String format, Object... args);

    boolean isErrorEnabled();
}
