/*
 * Logging contract with error, debug, info and warning levels. Only the error level also takes a
 * throwable.
 */
package com.prisarel.antibot;

public interface AntiBotLogger3 extends Supplier2 {
    void logError(String message, Throwable throwable);

    void logDebug(String message);

    void logInfo(String message);

    void logWarning(String message);
}
