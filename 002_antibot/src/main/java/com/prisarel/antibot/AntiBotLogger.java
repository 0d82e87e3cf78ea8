/*
 * Declares a five-level logging sink on top of ValueProvider, where only error and warning calls
 * also carry a throwable.
 */
package com.prisarel.antibot;

public interface AntiBotLogger extends ValueProvider {

    void logError(String message, Throwable throwable);

    void logWarning(String message, Throwable throwable);

    void logInfo(String message);

    void logDebug(String message);

    void logTrace(String message);

}
