/*
 * Logging contract: info, warn and debug take a message; error and severe also take a throwable.
 */
package com.prisarel.antibot;

public interface MessageLogger extends ValueSupplier {

    void info(String message);

    void error(String message, Throwable throwable);

    void warn(String message);

    void severe(String message, Throwable throwable);

    void debug(String message);

}
