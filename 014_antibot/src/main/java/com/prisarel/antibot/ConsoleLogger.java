/*
 * Console logging contract with info, warn and debug levels, plus error and severe levels that
 * carry a Throwable.
 */
package com.prisarel.antibot;

public interface ConsoleLogger extends BaseLogger {
    void info(String message);

    void warn(String message);

    void error(String message, Throwable throwable);

    void severe(String message, Throwable throwable);

    void debug(String message);
}
