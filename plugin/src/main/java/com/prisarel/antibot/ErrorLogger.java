/*
 * Logs at four levels; error and warning calls also carry a throwable.
 */
package com.prisarel.antibot;

public interface ErrorLogger extends Supplier2 {
    void logError(String message, Throwable throwable);

    void logWarning(String message, Throwable throwable);

    void logDebug(String message);

    void logTrace(String message);
}
