/*
 * Logging contract with five levels, where error and warning also take a throwable.
 */
package com.prisarel.antibot;

public interface AntiBotLogger extends ValueProvider {
    void logError(String msg, Throwable t);

    void logWarn(String msg, Throwable t);

    void logInfo(String str);

    void logDebug(String str);

    void logTrace(String msg);
}
